// Replacement of the sibling module kd.scm.pds.common: the data an extension plugin answers with.
package kd.scm.pds.common.entity;

public class Result<T> {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
