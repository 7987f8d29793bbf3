/*
 * Mutable bean for one ECG report, holding its id, reply time and text, and a numeric status,
 * filled through setters and handed to callbacks.
 */
package com.calnenex.osdk.beans;

/**
 * 心电报告：报告id、状态及回复
 */
public class Report {
    private String reportId;
    private String replyTime;
    private String replyContent;
    /**
     * A bare int code; the notifiers' Javadoc names values such as 60003 or 70005, and 0 means it
     * was never set.
     */
    private int reportStatus;

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    /** 回复时间，单位秒 */
    public String getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(String replyTime) {
        this.replyTime = replyTime;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public void setReplyContent(String replyContent) {
        this.replyContent = replyContent;
    }

    public int getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(int reportStatus) {
        this.reportStatus = reportStatus;
    }
}
