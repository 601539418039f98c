/*
 * Sends one diagram shape from a given project version. It resolves the session, asks the lookup
 * for that version's project file, and exports the shape named by the diagramId parameter into
 * memory. It packs those bytes under the key Data_File in a temp buffer, writes the buffer as the
 * response and then deletes the file. The buffer and the lookup result are released in a finally
 * block, and the time of each stage goes to the debug log.
 */
package app.handler;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.export.DiagramShapeExporter;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import app.request.RequestContext;
import core.log.Log2;
import core.protocol.ProjectFileResult;
import common.io.TempBuffer;

public class GetVPDiagramShapeHandler extends BaseHandler {

    public static final boolean ENABLED = true;

    @Override
    public void handle(RequestContext context, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("text/html");
            DiagramLookup lookup = DiagramLookup.getInstance();
            String sessionId = lookup.readParameter(request, "sessionId");
            String projectId = lookup.readParameter(request, "projectId");
            // A missing or non-numeric version throws here, and the catch below only logs it, so
            // the client gets no error status.
            int version = Integer.parseInt(lookup.readParameter(request, "version"));
            String shapeId = lookup.readParameter(request, "diagramId");
            LicenseHolder holder = DiagramLookup.getInstance().findSession(sessionId);
            if (holder != null) {
                long start = 0;
                // end marks the start of each timed stage: each debug line prints the current time
                // minus end, and then end is reset.
                long end = System.currentTimeMillis();
                // Get project file for the requested version
                ProjectFileResult result = DiagramLookup.getInstance().getProjectFileResult(holder, projectId, version);
                Log2.debug("GetVPDiagramShapeHandler: getProjectFileResultForVersion = " + (System.currentTimeMillis() - end) + "ms");
                start = end;
                end = System.currentTimeMillis();
                if (result != null) {
                    TempBuffer send = new TempBuffer();
                    try {
                        // Export shape
                        File file = result.getFile();
                        if (file != null) {
                            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                            DiagramShapeExporter.exportShape(file, shapeId, outstream);
                            send.put("Data_File", outstream.toByteArray());
                            Log2.debug("GetVPDiagramShapeHandler: exportVPDiagramShape = " + (System.currentTimeMillis() - end) + "ms, zipped size = " + outstream.size());
                            start = end;
                            end = System.currentTimeMillis();
                        }
                        // With no file the buffer is sent empty, so the client still receives a
                        // response.
                        writeResponse(response, send.getInputStream());
                        Log2.debug("GetVPDiagramShapeHandler: sendFile = " + (System.currentTimeMillis() - end) + "ms");
                        end = System.currentTimeMillis();
                        // The file is deleted only after the response is written, because the
                        // export above reads from it.
                        if (file != null) {
                            DiagramLookup.getInstance().deleteFiles(new File[]{file});
                        }
                        Log2.debug("GetVPDiagramShapeHandler: finalize = " + (System.currentTimeMillis() - end) + "ms");
                        end = System.currentTimeMillis();
                    } finally {
                        // finalize
                        send.dispose();
                        // Released in finally, so the result is freed even when the export or the
                        // write throws.
                        result.release();
                    }
                }
            }
        } catch (Exception e) {
            Log2.debug(e);
        }
    }
}
