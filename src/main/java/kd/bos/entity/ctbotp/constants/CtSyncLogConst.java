package kd.bos.entity.ctbotp.constants;

/**
 * Entities of the sync logs kept by the source, group (relay) and target tenants.
 */
public class CtSyncLogConst {

    public static final String SYNC_FORMID_S = "bos_ctbotp_ssynclog";
    public static final String SYNC_FORMID_G = "bos_ctbotp_gsynclog";
    public static final String SYNC_FORMID_T = "bos_ctbotp_tsynclog";

    private CtSyncLogConst() {
    }
}
