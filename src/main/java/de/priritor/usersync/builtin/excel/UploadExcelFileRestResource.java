/*
 * Receives a Base64-encoded workbook for one connector over POST /uploadExcel/{id}, writes it to a
 * temporary .xlsx file and records that file's path in the connector's storage, where a sync later
 * reads and deletes it. Only callers passing the system administrator check get further. A
 * previously stored upload is deleted when a new one replaces it, and the connector is then
 * reloaded into the cache. The JSON response holds the new file's absolute path.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/uploadExcel")
public class UploadExcelFileRestResource {

    private static final Logger logger = LoggerFactory.getLogger(UploadExcelFileRestResource.class);

    private final PrivilegeChecker privilegeChecker;
    private final ConnectorService connectorService;

    @Inject
    public UploadExcelFileRestResource(PrivilegeChecker privilegeChecker, ConnectorService connectorService) {
        this.privilegeChecker = privilegeChecker;
        this.connectorService = connectorService;
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}")
    public Response uploadFile(@PathParam("id") String uniqueId,
                               String jsonString,
                               @Context HttpServletRequest request) throws IOException, InsufficientUserPrivilegeException {

        // Runs before any lookup or file write; a failed check throws
        // InsufficientUserPrivilegeException out of this method.
        privilegeChecker.checkSysAdmin(request);

        try {
            // An unknown id throws ConnectorNotFoundException, answered with 404 below.
            final Connector<? extends ConnectorConfiguration> connector = connectorService.getConnectorByUniqueId(uniqueId).getConnector();

            final Base64Holder base64Holder = JSONUtil.fromJson(jsonString, Base64Holder.class);
            final String base64 = base64Holder.getBase64();

            // A body without a base64 property also ends here, because the holder then carries
            // null.
            if (base64 == null || base64.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).entity("Base64 is null or emtpy").build();
            }

            // Malformed Base64 throws IllegalArgumentException, which propagates out of this
            // method.
            byte[] data = Base64.getDecoder().decode(base64);

            // Each upload gets a fresh, uniquely named file in the default temp directory.
            final File file = File.createTempFile("usersync_excelimport", ".xlsx");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }
            // The new file is fully written before the old one is deleted, so a failed write
            // leaves the previous upload and its stored path untouched; the result of delete is
            // ignored.
            connector.getConnectorStorageValue(ExcelImporterConnector.FILENAME_STORAGE_VALUE).ifPresent(previous -> new File(previous).delete());
            connector.setConnectorStorageValue(ExcelImporterConnector.FILENAME_STORAGE_VALUE, file.getAbsolutePath());
            connectorService.reloadConnectorIntoCache(uniqueId);

            return Response.ok(JSONUtil.asJson(new UploadResponse(file.getAbsolutePath()))).build();
        } catch (ConnectorNotFoundException e) {
            logger.warn("No connector found with id {}", uniqueId);
            return Response.status(Response.Status.NOT_FOUND).build();
        } catch (ConnectorFactoryNotAvailableException | ConfigurationFailedException e) {
            logger.warn("Loading Connector failed", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }


    /**
     * Request body; Jackson binds its base64 property through the annotated constructor.
     */
    static class Base64Holder {
        private final String base64;

        @JsonCreator
        public Base64Holder(@JsonProperty("base64") String base64) {
            this.base64 = base64;
        }

        public String getBase64() {
            return base64;
        }
    }

    /**
     * Its public filepath field carries the stored path into the JSON response.
     */
    static class UploadResponse {

        public final String filepath;

        public UploadResponse(String filepath) {
            this.filepath = filepath;
        }
    }
}
