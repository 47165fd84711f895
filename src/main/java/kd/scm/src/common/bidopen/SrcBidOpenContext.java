package kd.scm.src.common.bidopen;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * What a bid opening hands from one handler to the next: the bid-open form, the open type, the
 * row being decided, the stored package (or supplier) open rows, and the package ids, supplier ids
 * and prompt text the prepare handlers collect.
 */
public class SrcBidOpenContext {

    private IFormView view;
    private String openType;
    private DynamicObject row;
    /**
     * Starts as an empty array, not null, so handlers can loop over it before setPackageObjs is
     * called.
     */
    private DynamicObject[] packageObjs = new DynamicObject[0];
    private boolean openBySupplier;
    /**
     * The lists are handed out live and never replaced, so handlers add to them directly.
     */
    private List<Long> bizList = new ArrayList<>();
    private List<Long> supList = new ArrayList<>();
    /**
     * Handlers append to this builder, so the prompt text grows in the order the handlers run.
     */
    private StringBuilder sb = new StringBuilder();

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The project's open type: "1" all at once, "2" technical part before business part, ... */
    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public DynamicObject getRow() {
        return row;
    }

    public void setRow(DynamicObject row) {
        this.row = row;
    }

    public DynamicObject[] getPackageObjs() {
        return packageObjs;
    }

    public void setPackageObjs(DynamicObject[] packageObjs) {
        this.packageObjs = packageObjs;
    }

    public boolean isOpenBySupplier() {
        return openBySupplier;
    }

    public void setOpenBySupplier(boolean openBySupplier) {
        this.openBySupplier = openBySupplier;
    }

    /** Ids of the packages to open for business. */
    public List<Long> getBizList() {
        return bizList;
    }

    /** Ids of the suppliers to open for business (opening by supplier), in step with getBizList. */
    public List<Long> getSupList() {
        return supList;
    }

    /** The prompt text shown before the opening is confirmed. */
    public StringBuilder getSb() {
        return sb;
    }
}
