/*
 * Pairs each flow operation with the broadcast action string used in intent filters and with a
 * numeric code. fromAction and fromCode scan the constants linearly and return null when nothing
 * matches.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

enum PrpOperation {

    START("br.vtx.prp.operation.start", 0),
    STOP("br.vtx.prp.operation.stop", 1),
    UPLOAD_FILE("br.vtx.prp.operation.uploadfile", 2),
    QUERY_STATUS("br.vtx.prp.operation.querystatus", 3),
    QUERY_SIMILARS("br.vtx.prp.operation.querysimilars", 4),
    INIT_CONFIG("br.vtx.prp.operation.init", 5),
    IMAGE_PROCESS("br.vtx.prp.operation.process", 6);

    /**
     * The codes 0 to 6 are distinct, so at most one constant matches.
     */
    static PrpOperation fromCode(int code) {
        for (PrpOperation op : values()) {
            if (op.code == code) {
                return op;
            }
        }
        return null;
    }

    /**
     * Calls equals on each constant's action, so a null argument matches nothing and returns null.
     */
    static PrpOperation fromAction(String action) {
        for (PrpOperation op : values()) {
            if (op.action.equals(action)) {
                return op;
            }
        }
        return null;
    }

    private final String action;
    private final int code;

    PrpOperation(String action, int code) {
        this.action = action;
        this.code = code;
    }

    final String getAction() {
        return this.action;
    }

    final int getCode() {
        return this.code;
    }

}
