package com.welvaren.model.common;

import java.util.List;

/**
 * A page of results: the items, how many there are on this page, the total over all pages and
 * where the page starts.
 */
public class ResultListDataRepresentation<T> {

    protected Integer size;
    protected Integer total;
    protected Integer start;
    protected List<T> data;

    public ResultListDataRepresentation() {
    }

    /**
     * A single page holding the whole list: size and total are the list size, start is 0.
     */
    public ResultListDataRepresentation(List<T> data) {
        this.data = data;
        if (data != null) {
            this.size = data.size();
            this.total = data.size();
            this.start = 0;
        }
    }

    public ResultListDataRepresentation(int size, int total, int start, List<T> data) {
        this.size = size;
        this.total = total;
        this.start = start;
        this.data = data;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
