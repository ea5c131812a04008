/*
 * Holds a module id and an item guid, each bound as an XML element through Simple XML annotations,
 * and gives the pair value semantics. equals and hashCode both use the two strings, treating two
 * nulls as equal, so two Articles built from the same ids match in hash-based collections.
 */
package ch.nth.android.apload.common.data.article;

import java.io.Serializable;

import org.simpleframework.xml.Element;

public class Article implements Serializable {
	private static final long serialVersionUID = 7285906100230422648L;
	
	@Element
	private String moduleId;
	@Element
	private String itemGuid;

	/**
	 * Leaves both fields null until the setters run.
	 */
	public Article() {
		super();
	}
	
	public Article(String moduleId, String itemGuid) {
		super();
		this.moduleId = moduleId;
		this.itemGuid = itemGuid;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact runtime classes, so an instance of a subclass never equals a plain
		// Article.
		if (getClass() != obj.getClass())
			return false;
		Article other = (Article) obj;
		if (itemGuid == null) {
			if (other.itemGuid != null)
				return false;
		} else if (!itemGuid.equals(other.itemGuid))
			return false;
		if (moduleId == null) {
			if (other.moduleId != null)
				return false;
		} else if (!moduleId.equals(other.moduleId))
			return false;
		return true;
	}
	
	public String getItemGuid() {
		return itemGuid;
	}

	public String getModuleId() {
		return moduleId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With both fields null this gives 31 * (31 * 1 + 0) + 0 = 961; changing a field through a
		// setter after insertion into a hash set changes the hash.
		result = prime * result + ((itemGuid == null) ? 0 : itemGuid.hashCode());
		result = prime * result + ((moduleId == null) ? 0 : moduleId.hashCode());
		return result;
	}

	public void setItemGuid(String itemGuid) {
		this.itemGuid = itemGuid;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}
}
