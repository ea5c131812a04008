/*
 * Holds the text of one select option. ArrayAdapter shows it through toString, and equals and
 * hashCode compare only the value, so two options with a null value are equal.
 */
package ch.nth.android.apload.common.data.config;

import java.io.Serializable;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One <option> of a select field: its text is the value offered and sent.
 */
@Root(name = "option")
public class Option implements Serializable {
    private static final long serialVersionUID = 5022937541873098121L;

    @Text(required = false)
    public String value = "";

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Option && (value != null ? value.equals(((Option) o).value) : ((Option) o).value == null);
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public String toString() {
        return value;
    }
}
