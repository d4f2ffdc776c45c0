/*
 * Orders entity fields for display. Fields of the same entity sort with org fields first, then
 * bill type fields, then by ordinal. Fields of different entities sort head before entries, then
 * by the position of their top-level entry in the main entity type, then plain entries before
 * subentries, and finally by ordinal. The main entity type passed to the constructor is used to
 * look up those entry ordinals.
 */
package kd.bos.service.ctbotp;

import java.util.Comparator;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.OrgProp;

public class CtFieldSeqComparator implements Comparator<IDataEntityProperty> {
	/**
	 * Entry and subentry positions are looked up through this type.
	 */
	private MainEntityType mainType;

	public CtFieldSeqComparator(MainEntityType mainType) {
		this.mainType = mainType;
	}

	@Override
	public int compare(IDataEntityProperty o1, IDataEntityProperty o2) {
		IDataEntityType p1 = o1.getParent();
		IDataEntityType p2 = o2.getParent();
		int result = 0;
		result = compareSameParent(p1, o1, p2, o2);
		// When the parent names match, ignoring case, compareSameParent decides alone, even when
		// it returns 0.
		if (result != 0 || StringUtils.equalsIgnoreCase(p1.getName(), p2.getName()))
			return result;
		result = comparHead(p1, o1, p2, o2);
		if (result != 0)
			return result;
		result = compareEntry(p1, o1, p2, o2);
		if (result != 0)
			return result;
		result = compareSubEntry(p1, o1, p2, o2);
		if (result != 0)
			return result;
		// Ordinals are subtracted, so a field with ordinal 3 against one with 7 gives -4 and sorts
		// first.
		return o1.getOrdinal() - o2.getOrdinal();
	}

	private int compareSameParent(IDataEntityType p1, IDataEntityProperty o1, IDataEntityType p2,
			IDataEntityProperty o2) {
		if (!StringUtils.equalsIgnoreCase(p1.getName(), p2.getName()))
			return 0;
		// Only for head fields: org fields lead, then bill type fields; e.g. an OrgProp sorts
		// before a BillTypeProp, and both sort before a text field.
		if (p1 instanceof MainEntityType && p2 instanceof MainEntityType) {
			if (o1 instanceof OrgProp && !(o2 instanceof OrgProp))
				return -1;
			if (!(o1 instanceof OrgProp) && o2 instanceof OrgProp)
				return 1;
			if (o1 instanceof BillTypeProp && !(o2 instanceof BillTypeProp))
				return -1;
			if (!(o1 instanceof BillTypeProp) && o2 instanceof BillTypeProp)
				return 1;
		}
		int result = o1.getOrdinal() - o2.getOrdinal();
		if (result != 0)
			return result;
		return 0;
	}

	private int comparHead(IDataEntityType p1, IDataEntityProperty o1, IDataEntityType p2, IDataEntityProperty o2) {
		if (p1 instanceof MainEntityType && !(p2 instanceof MainEntityType))
			return -1;
		if (!(p1 instanceof MainEntityType) && p2 instanceof MainEntityType)
			return 1;
		return 0;
	}

	private int compareEntry(IDataEntityType p1, IDataEntityProperty o1, IDataEntityType p2, IDataEntityProperty o2) {
		IDataEntityType e1 = p1;
		IDataEntityType e2 = p2;
		// Climbs to the entity directly under the main entity, so a subentry ranks by the ordinal
		// of its top-level entry.
		while (!(e1.getParent() instanceof MainEntityType))
			e1 = e1.getParent();

		while (!(e2.getParent() instanceof MainEntityType))
			e2 = e2.getParent();

		IDataEntityProperty ep1 = mainType.findProperty(e1.getName());
		IDataEntityProperty ep2 = mainType.findProperty(e2.getName());
		return ep1.getOrdinal() - ep2.getOrdinal();
	}

	private int compareSubEntry(IDataEntityType p1, IDataEntityProperty o1, IDataEntityType p2,
			IDataEntityProperty o2) {
		// Within the same top-level entry, a plain entry's fields come before its subentries'
		// fields.
		if (p1 instanceof SubEntryType && !(p2 instanceof SubEntryType))
			return 1;
		if (!(p1 instanceof SubEntryType) && p2 instanceof SubEntryType)
			return -1;

		IDataEntityProperty ep1 = mainType.findProperty(p1.getName());
		IDataEntityProperty ep2 = mainType.findProperty(p2.getName());
		return ep1.getOrdinal() - ep2.getOrdinal();
	}

}
