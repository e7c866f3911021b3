// Stand-in for the ERP framework's class of the same name, which can't be had here; written from
// GOT's own calls to it.
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ERPException(String message) {
        super(message);
    }
}
