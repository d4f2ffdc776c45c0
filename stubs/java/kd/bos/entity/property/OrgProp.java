// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

/** An org field; orgFunc names the org function (business unit type) its orgs must have. */
public class OrgProp extends BasedataProp {

    protected String orgFunc;

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
