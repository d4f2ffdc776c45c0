package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.CRPlugin;
import lombok.Data;

/**
 * The link set of a bill: its link entries, the tables of its link (tracker) rows and write-back
 * snapshots, and its write-back plugins.
 */
@Data
public class CtLinkSetElement {
    private List<CtLinkSetItemElement> items = new ArrayList<>();
    private String ctTrackerTable;
    private String ctWbSnapTable;
    private List<CRPlugin> plugIns = new ArrayList<>();
}
