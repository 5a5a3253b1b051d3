/*
 * A mutable record of one status entry in a flow, holding its step, flow id, status text, message
 * and detail, plus a numeric id. FlowModel collects these entries through addStatus.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

final class FlowModelStatus {

    /**
     * A primitive that defaults to 0, unlike step, which stays null until it is set.
     */
    private int id;
    
    private Integer step;
    private String flowId;
    private String detail;
    private String status;
    private String message;
    
    final int getId() {
        return id;
    }
    final void setId(int id) {
        this.id = id;
    }

    final void setStep(Integer step) {
        this.step = step;
    }
    final void setFlowId(String flowId) {
        this.flowId = flowId;
    }
    final String getFlowId() {
        return flowId;
    }
    final void setStatus(String status) {
        this.status = status;
    }

    final Integer getStep() {
        return step;
    }

    final void setMessage(String message) {
        this.message = message;
    }

    final String getStatus() {
        return status;
    }
    
    final void setDetail(String detail) {
        this.detail = detail;
    }
    
    final String getMessage() {
        return message;
    }

    final String getDetail() {
        return detail;
    }

    @Override
    public final String toString() {
        // Leaves out detail and message.
        return "FlowModelStatus [id=" + id + ", flowId=" + flowId + ", step=" + step + ", status=" + status + "]";
    }

}
