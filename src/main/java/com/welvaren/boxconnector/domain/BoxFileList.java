package com.welvaren.boxconnector.domain;

import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The files and folders of one Box folder listing or search, in the order Box returned them.
 */
public class BoxFileList {

    protected List<Entry> data = new ArrayList<Entry>();

    public void add(BoxFile.Info fileInfo) {
        data.add(new Entry(fileInfo.getID(), fileInfo.getName(), false));
    }

    public void add(BoxFolder.Info folderInfo) {
        data.add(new Entry(folderInfo.getID(), folderInfo.getName(), true));
    }

    public List<Entry> getData() {
        return data;
    }

    /**
     * One listed item: its Box id, its name and whether it is a folder.
     */
    public static class Entry {

        protected String id;
        protected String name;
        protected boolean folder;

        public Entry(String id, String name, boolean folder) {
            this.id = id;
            this.name = name;
            this.folder = folder;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isFolder() {
            return folder;
        }
    }
}
