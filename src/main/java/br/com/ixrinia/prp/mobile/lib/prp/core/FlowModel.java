package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

final class FlowModel {

    private Integer stepCount;
    private Integer totalSteps;
    private Integer currentStep;
    private String flowId;
    private String name;
    private String imagePath;
    private String statusMessage;
    private String responsePath;
    private String errorMessage;
    private String extraData;
    private Long date;
    private List<FlowModelStatus> statuses = new ArrayList<FlowModelStatus>();
    private int id;
    
    final int getId() {
        return id;
    }
    final void setId(int archiveColumnPosition) {
        this.id = archiveColumnPosition;
    }

    final void addStatus(FlowModelStatus status) {
        this.statuses.add(status);        
    }

    final void setStepCount(Integer stepCount) {
        this.stepCount = stepCount;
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
    final void setTotalSteps(Integer totalSteps) {
        this.totalSteps = totalSteps;
    }
    final void setName(String name) {
        this.name = name;
    }

    final String getName() {
        return name;
    }

    final void setCurrentStep(Integer currentStep) {
        this.currentStep = currentStep;
    }
    
    final void setImagePath(String folderPath) {
        this.imagePath = folderPath;
    }
    
    final String getImagePath(){
        return this.imagePath;
    }  
    
    final void setResponsePath(String content) {
        this.responsePath = content;
    }

    final String getResponsePath() {
        return responsePath;
    }

    final void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    final Long getDate() {
        return date;
    }

    final void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    final Integer getStepCount() {
        return stepCount;
    }

    final void setExtraData(String extra) {
        this.extraData = extra;
    }

    final Integer getTotalSteps() {
        return totalSteps;
    }

    final Uri getImageUri() {
        return imagePath == null ? null : new Uri.Builder().path(imagePath).build();
    }

    final Integer getCurrentStep() {
        return currentStep;
    }
    
    final List<FlowModelStatus> getStatuses() {
        return this.statuses;
    }

    final String getErrorMessage() {
        return errorMessage;
    }

    final String getStatusMessage() {
        return statusMessage;
    }

    final String getExtraData() {
        return extraData;
    }

    @Override
    public final String toString() {
        return "FlowModel [id=" + id + ", flowId=" + flowId + ", date=" + date + "]";    	
    }
}
