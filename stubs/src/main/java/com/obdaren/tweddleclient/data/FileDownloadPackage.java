/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * One file to download: its address, and the name and directory to save it under.
 */
package com.obdaren.tweddleclient.data;

public class FileDownloadPackage {

    private final String url;
    private final String fileName;
    private final String filePath;

    public FileDownloadPackage(String url, String fileName, String filePath) {
        this.url = url;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
