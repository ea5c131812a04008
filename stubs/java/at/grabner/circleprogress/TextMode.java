// Stand-in for at.grabner.circleprogress.TextMode (the CircleProgressView library is not served): what the view writes in its middle.
package at.grabner.circleprogress;

public enum TextMode {
    /** The text given by CircleProgressView.setText. */
    TEXT
}
