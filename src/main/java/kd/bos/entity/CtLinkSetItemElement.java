package kd.bos.entity;

import lombok.Data;

/**
 * One link of a link set: an entry of the bill and the link entry under it.
 */
@Data
public class CtLinkSetItemElement {
    private String ctParentEntityKey;
    private String ctLinkEntityKey;
}
