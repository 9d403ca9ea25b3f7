/*
 * Checked exception that the XML configuration parsers throw when a deployment document is
 * malformed, holds an invalid value, or names a class that cannot be loaded.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.xml;

public class XMLConfigException extends Exception {
    private static final long serialVersionUID = 1540344835341266891L;
    public XMLConfigException(String message) {
        super(message);
    }

    public XMLConfigException() {
        super();
    }

    public XMLConfigException(String message, Throwable e){
        super(message,e);
    }

    public XMLConfigException(Throwable e){
        super(e);
    }
}
