package com.dorrobex.moduleBleSoApi.DataModule;

/**
 * Result of a helper call, copied by BleSoApi into the sync answer as "result" and "resultMsg".
 */
public class ResultModule {

    /**
     * BleSoApi copies these into the answer; the helpers set result to SUCCESS or FAIL.
     */
    private String result;
    private String resultMsg;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}
