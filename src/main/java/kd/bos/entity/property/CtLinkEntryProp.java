package kd.bos.entity.property;

/**
 * The property of a parent entry that holds its cross-tenant link entry rows (CtLinkEntryType);
 * its value on a row is the collection of link rows.
 */
public class CtLinkEntryProp extends LinkEntryProp {
}
