/*
 * A mutable record of one flow: its type, step, confirmation flag, identifiers, image path, store,
 * product, client and push request id, its date, a numeric id, and an ordered list of status
 * entries. Callers fill it through the setters and read it back through the getters. Status
 * entries can only be appended, and the list is handed out directly, not copied. The image path
 * can also be read as an Android Uri.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

final class FlowModel {

    private Integer flowType;
    private Integer step;
    private Integer confirmed;
    private String flowId;
    private String flowRequestId;
    private String imagePath;
    private String store;
    private String productDescription;
    private String client;
    private String pushRequestId;
    private Long date;
    /**
     * Starts empty and has no setter, so getStatuses never returns null; any change a caller makes
     * to the returned list changes this model.
     */
    private List<FlowModelStatus> statuses = new ArrayList<FlowModelStatus>();
    /**
     * A primitive that defaults to 0, while the other numeric fields are boxed and stay null until
     * they are set.
     */
    private int id;
    
    final int getId() {
        return id;
    }
    final void setId(int id) {
        this.id = id;
    }

    /**
     * Appends in call order and does not check for duplicates, so adding the same status twice
     * stores it twice.
     */
    final void addStatus(FlowModelStatus status) {
        this.statuses.add(status);        
    }

    final void setFlowType(Integer flowType) {
        this.flowType = flowType;
    }
    final void setDate(Long date) {
        this.date = date;
    }
    final void setFlowId(String flowId) {
        this.flowId = flowId;
    }
    final String getFlowId() {
        return flowId;
    }
    final void setStep(Integer step) {
        this.step = step;
    }
    final void setFlowRequestId(String flowRequestId) {
        this.flowRequestId = flowRequestId;
    }

    final String getFlowRequestId() {
        return flowRequestId;
    }

    final void setConfirmed(Integer confirmed) {
        this.confirmed = confirmed;
    }
    
    final void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
    
    final String getImagePath(){
        return this.imagePath;
    }  
    
    final void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    final String getProductDescription() {
        return productDescription;
    }

    final void setClient(String client) {
        this.client = client;
    }

    final Long getDate() {
        return date;
    }

    final void setStore(String store) {
        this.store = store;
    }

    final Integer getFlowType() {
        return flowType;
    }

    final void setPushRequestId(String pushRequestId) {
        this.pushRequestId = pushRequestId;
    }

    final Integer getStep() {
        return step;
    }

    /**
     * A null path gives null; otherwise the Uri carries only a path, with no scheme or authority,
     * so "/photos/a.jpg" becomes a path-only Uri.
     */
    final Uri getImageUri() {
        return imagePath == null ? null : new Uri.Builder().path(imagePath).build();
    }

    final Integer getConfirmed() {
        return confirmed;
    }
    
    final List<FlowModelStatus> getStatuses() {
        return this.statuses;
    }

    final String getClient() {
        return client;
    }

    final String getStore() {
        return store;
    }

    final String getPushRequestId() {
        return pushRequestId;
    }

    @Override
    public final String toString() {
        // Includes only id, flowId and date; the other fields never appear in logs that print this
        // object.
        return "FlowModel [id=" + id + ", flowId=" + flowId + ", date=" + date + "]";    	
    }
}
