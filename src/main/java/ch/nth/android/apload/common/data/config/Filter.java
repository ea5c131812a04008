package ch.nth.android.apload.common.data.config;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;

 /*
<filter>
		<item name="neueste Beiträge" type="first" login="false">
			<option>relevant,desc</option>
			<option>created,desc</option>
		</item>
		<item name="Region" type="single" login="false">
			<option>Bern</option>
			<option>Thun</option>
			<option>Interlaken</option>
			<option>Biel</option>
			<option>Langenthal</option>
			<option>Burgdorf</option>
			<option>allgemein</option>

		</item>
        <item name="Höhere Filter" type="combo" login="true">
			<option>Nur Links</option>
		</item>
	</filter>
*/

public class Filter implements Serializable {

    /**
     * Inline list: item elements sit directly under this element with no wrapper. With no items
     * present the list stays null, so getFilters may return null.
     */
    @ElementList(entry = "item", inline = true, required = false)
    public List <FilterItem> filterItems;

    public Filter() {
    }

    public List<FilterItem> getFilters() {
        return filterItems;
    }

    public void setFilters(List<FilterItem> filterItems) {
        this.filterItems = filterItems;
    }
}
