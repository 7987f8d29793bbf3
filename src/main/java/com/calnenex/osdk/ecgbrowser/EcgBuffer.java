package com.calnenex.osdk.ecgbrowser;

/**
 * One LeadBuffer of sampleCount values per lead: what one screen width holds.
 */
final class EcgBuffer {
    final LeadBuffer[] leads;
    /**
     * The same for every lead. A leadCount of 0 leaves leads empty.
     */
    final int sampleCount;

    EcgBuffer(int leadCount, int sampleCount) {
        this.sampleCount = sampleCount;
        this.leads = new LeadBuffer[leadCount];
        for (int i = 0; i < leadCount; i++) {
            leads[i] = new LeadBuffer(sampleCount);
        }
    }

    void clear() {
        // Resets each ring, including its full flag.
        for (LeadBuffer lead : leads) {
            lead.clear();
        }
    }
}
