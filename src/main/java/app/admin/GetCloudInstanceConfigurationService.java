/*
 * Answers a configuration query with a CloudInstance element whose dataFolderPath attribute holds
 * the data directory path from AccessChecker's configuration.
 */
package app.admin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.config.AccessChecker;
import app.handler.HandlerException;
import app.handler.RequestHandler;

import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

public class GetCloudInstanceConfigurationService implements RequestHandler {
    
    @Override
    public DataDocument handle(HttpServletRequest request, HttpServletResponse response, DataDocument input) throws HandlerException {
        Log2.info("GetCloudInstanceConfiguration: " + System.currentTimeMillis());
        XmlReader reader = new XmlReader();
        DataDocument output = null;
        try {
            output = reader.parse("<CloudInstance/>");
            XmlElement root = output.getRoot();
            AccessChecker accessChecker = AccessChecker.getInstance();
            root.setAttribute("dataFolderPath", accessChecker.getConfig().getDataDir().getPath());
            return output;
        } catch (Throwable e) {
            // Any error while building the reply is logged, and the method returns null instead of
            // a document.
            Log2.error(e);
        } finally {
            if (output != null)
                reader.close();
        }
        return null;
    }

}
