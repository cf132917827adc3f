// Stand-in for the host platform: the answer of a licence check.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final boolean hasLicense;
    private final FormShowParameter cancelFormShowParameter;

    public LicenseCheckResult(boolean hasLicense, FormShowParameter cancelFormShowParameter) {
        this.hasLicense = hasLicense;
        this.cancelFormShowParameter = cancelFormShowParameter;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    /** The form to show instead of the refused one; its custom parameter "message" says why. */
    public FormShowParameter getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }
}
