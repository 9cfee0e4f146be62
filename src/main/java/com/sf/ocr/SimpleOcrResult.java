package com.sf.ocr;

/**
 * 一张识别成功的面单: its barcode and the id of the OCR job that recognizes the picture, to be
 * passed to {@link OcrResult#getResult(long, OcrResult.Callback)}.
 */
public class SimpleOcrResult {
    private String barCode;
    private long jobId;

    public SimpleOcrResult(String barCode, long jobId) {
        this.barCode = barCode;
        this.jobId = jobId;
    }

    public String getBarCode() {
        return barCode;
    }

    public long getJobId() {
        return jobId;
    }
}
