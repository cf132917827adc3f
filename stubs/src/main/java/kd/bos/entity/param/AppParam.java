// Stand-in for the host platform: which application parameters to read (app, view type, organisation).
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final String viewType;
    private final Long orgId;

    /** Parameters are not kept per account book here, so actBookId does not narrow the read. */
    public AppParam(String appId, String viewType, Long orgId, long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }
}
