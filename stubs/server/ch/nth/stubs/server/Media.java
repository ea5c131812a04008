/*
 * Stand-in for the content and push servers: media made by code at run time (solid colour PNG
 * squares, the resource zip of drawer icons, a two-page PDF, a tiny video file).
 */
package ch.nth.stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Media {

    /** Image names the feeds use: media/<name>.png. */
    static final Map<String, Integer> COLOURS = Map.of(
            "red", 0xE2001A, "blue", 0x0070C0, "green", 0x2E8B57, "orange", 0xFF8C00,
            "yellow", 0xFFD700, "purple", 0x800080, "teal", 0x008080, "grey", 0x808080);

    /** Drawer icon suffixes per density, in the zip next to each icon's base name. */
    static final String[] DENSITIES = {"_mdpi.png", "_hdpi.png", "_xhdpi.png", "_xxhdpi.png"};
    private static final int[] ICON_SIZES = {24, 36, 48, 72};

    /** Start of an MP4 file (an ftyp box); enough for a plain download, not for playback. */
    static final byte[] VIDEO = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0,
            'm', 'p', '4', '2', 'i', 's', 'o', 'm'};

    private Media() {
    }

    static byte[] png(int rgb, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Entries "<icon minus its last 4 chars><density suffix>" for each icon and icon_settings. */
    static byte[] zip(List<String> icons) throws IOException {
        List<String> names = new ArrayList<>(icons);
        names.add("icon_settings.png");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String icon : names) {
                for (int d = 0; d < DENSITIES.length; d++) {
                    zip.putNextEntry(new ZipEntry(icon.substring(0, icon.length() - 4) + DENSITIES[d]));
                    zip.write(png(0x333333, ICON_SIZES[d]));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A valid two-page PDF with one line of text per page and exact xref offsets. */
    static byte[] pdf() {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R 5 0 R] /Count 2 >>");
        for (int page = 1; page <= 2; page++) {
            String text = "BT /F1 24 Tf 40 100 Td (Seite " + page + " / Page " + page + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Resources << /Font << /F1 7 0 R >> >>"
                    + " /Contents " + (objects.size() + 2) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int n = 0; n < objects.size(); n++) {
            offsets.add(pdf.length());
            pdf.append(n + 1).append(" 0 obj\n").append(objects.get(n)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
