/*
 * Exposes directory backends over JAX-RS under /directory: listing all, atlas-user and writable
 * directories, reading one by id, creating, updating, deleting, cloning and renaming. Every
 * endpoint first calls checkSysAdmin on the servlet request, then delegates storage to
 * DirectoryAdapter and serialises results with JSONUtil. ConnectorService supplies the unique name
 * for a cloned directory. It also supplies the full directory list that clone and rename send back
 * inside a DirectorySelection. Most responses carry the shared no-cache header so that clients and
 * proxies do not reuse stale directory state.
 */
package de.priritor.usersync.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.AtlasUserDirectoryBuilder;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.rest.entities.CreateDirectoryResult;
import de.priritor.usersync.rest.entities.DirectorySelection;
import de.priritor.usersync.rest.entities.ExtendedDirectoryEntity;

import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/*
 * this rest resource provides the functionality for directory backends
 */
@Named("directoryRestResource")
@Path("/directory")
public class DirectoryRestResource {
    /**
     * Built once and shared by the responses of this class; the three directives tell browsers and
     * proxies neither to store a response nor to reuse it without revalidating.
     */
    private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    /**
     * Set once by constructor injection; apart from these collaborators and the static header the
     * class holds no state, so concurrent requests share nothing else.
     */
    private final DirectoryAdapter directoryAdapter;
    private final PrivilegeChecker privilegeChecker;
    private final ConnectorService connectorService;

    @Inject
    public DirectoryRestResource(DirectoryAdapter directoryAdapter,
                                 PrivilegeChecker privilegeChecker,
                                 ConnectorService connectorService) {
        this.directoryAdapter = directoryAdapter;
        this.privilegeChecker = privilegeChecker;
        this.connectorService = connectorService;
    }

    /**
     * gets all directories present on this system
     *
     * @param request servlet request
     * @return json array of atlasuserdirectory's via atlas-user interface
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDirectories(@Context final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        // Runs before any lookup, so a caller without system admin rights gets the declared
        // InsufficientUserPrivilegeException instead of directory data.
        privilegeChecker.checkSysAdmin(request);
        // Serialises the adapter's list as it is, unlike the writable and single-directory
        // endpoints, which wrap each directory in ExtendedDirectoryEntity.
        return Response.ok()
                .entity(JSONUtil.asJson(directoryAdapter.getDirectories()))
                .cacheControl(ccNoCache)
                .build();
    }

    /**
     * getDirs atlas-user specific dirs
     *
     * @param request
     *         servlet request
     * @return json array of AtlasUserDirectory
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/atlasuser")
    public Response getAtlasUserDirectories(@Context final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        return Response.ok()
                .entity(JSONUtil.asJson(directoryAdapter.getAtlasUserDirectories()))
                .cacheControl(ccNoCache)
                .build();
    }

    /**
     * Lists only the directories the adapter reports as writable, each wrapped in
     * ExtendedDirectoryEntity before serialising; an empty adapter result yields an empty JSON
     * array.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/writable")
    public Response getWritableAtlasUserDirectories(@Context final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        return Response.ok()
                .entity(JSONUtil.asJson(directoryAdapter.getWritableDirectories().stream().map(ExtendedDirectoryEntity::new).collect(Collectors.toList())))
                .cacheControl(ccNoCache)
                .build();
    }

    /**
     * getDirs selected directory
     *
     * @param id
     *         id of directory
     * @param request
     *         servlet request
     * @return json representation of atlasuserdirectory
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}")
    public Response getDirectory(@PathParam("id") final long id,
                                 @Context final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // A null from the adapter means the id is unknown and yields 404 with the no-cache header
        // instead of a body.
        final AtlasUserDirectory directoryEntity = directoryAdapter.get(id);
        if (directoryEntity == null) {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }
        return Response.ok().entity(JSONUtil.asJson(new ExtendedDirectoryEntity(directoryEntity))).cacheControl(ccNoCache).build();
    }

    /**
     * Creates a directory from the JSON body and returns the adapter's result rather than echoing
     * the request; a clashing name surfaces as the declared DirectoryNameExistsAlreadyException.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response create(final AtlasUserDirectory directoryEntity,
                           @Context final HttpServletRequest request) throws InsufficientUserPrivilegeException, DirectoryNameExistsAlreadyException {
        privilegeChecker.checkSysAdmin(request);
        return Response.ok()
                .entity(JSONUtil.asJson(directoryAdapter.create(directoryEntity)))
                .cacheControl(ccNoCache)
                .build();
    }

    /**
     * Only name and description are compared with the stored directory. If both match, the call
     * answers 304 without writing, even when other fields in the body differ. Objects.equals
     * treats two nulls as a match.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}")
    public Response update(@PathParam("id") long id,
                           final AtlasUserDirectory directoryEntity,
                           @Context final HttpServletRequest request) throws InsufficientUserPrivilegeException, DirectoryNotFoundException, InvalidOperationException, DirectoryNameExistsAlreadyException {
        privilegeChecker.checkSysAdmin(request);
        final AtlasUserDirectory existing = directoryAdapter.get(id);
        if (existing == null) {
            return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
        }

        if (Objects.equals(existing.getName(), directoryEntity.getName())
                && Objects.equals(existing.getDescription(), directoryEntity.getDescription())) {
            return Response.status(Response.Status.NOT_MODIFIED).cacheControl(ccNoCache).build();
        }

        // Copies the body into a builder but forces the id of the stored directory, so an id
        // inside the body cannot redirect the write; PUT /directory/7 with body id 9 updates the
        // directory found for 7.
        final AtlasUserDirectory toUpdate = AtlasUserDirectory.builder(directoryEntity).id(existing.getId()).build();
        return Response.ok().entity(JSONUtil.asJson(directoryAdapter.update(toUpdate))).cacheControl(ccNoCache).build();
    }

    /**
     * Answers 204 with no body once the adapter returns; any adapter failure propagates as one of
     * the declared exceptions, and no other status is built here.
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}")
    public Response delete(@PathParam("id") final long id, @Context final HttpServletRequest request) throws
            InsufficientUserPrivilegeException, DirectoryNotFoundException, InvalidOperationException, AtlasUserOperationFailedException {
        privilegeChecker.checkSysAdmin(request);

        directoryAdapter.delete(id);
        return Response.noContent().cacheControl(ccNoCache).build();

    }

    /**
     * Creates a fresh directory that copies only the name and description of directory id. If id
     * is unknown, the defaults "new Directory" and an empty description are used instead of
     * answering 404.
     */
    @POST
    @Path("/createNewDirectoryBasedOnOther/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response createNewDirectoryBasedOnOther(@PathParam("id") final long id,
                                                   @Context final HttpServletRequest request)
            throws InsufficientUserPrivilegeException, DirectoryNameExistsAlreadyException, InvalidOperationException {
        privilegeChecker.checkSysAdmin(request);

        final AtlasUserDirectory otherDirectory = directoryAdapter.get(id);
        String directoryName = "new Directory";
        String directoryDescription = "";
        if (otherDirectory != null) {
            directoryName = otherDirectory.getName();
            directoryDescription = otherDirectory.getDescription();
        }
        // TODO: this is not transactional
        final String newName = connectorService.makeDirectoryNameUnique(directoryName);
        // Builds the directory without an id and stores the name returned by
        // makeDirectoryNameUnique, not the source name.
        final AtlasUserDirectory createdDirectory = directoryAdapter.create(AtlasUserDirectory.builder().name(newName).description(directoryDescription).build());

        // The directory list is read after the create, so the returned selection can already
        // include the new directory whose id is sent alongside it.
        final CreateDirectoryResult createDirectoryResult = new CreateDirectoryResult(createdDirectory.getId(), new DirectorySelection(connectorService.getAllDirectories(), false));
        return Response.ok().entity(JSONUtil.asJson(createDirectoryResult)).cacheControl(ccNoCache).build();
    }

    /**
     * Renames directory id and optionally changes its description, using a raw JSON body parsed
     * here rather than by the framework. On success it answers with the refreshed
     * DirectorySelection.
     */
    @POST
    @Path("/rename/{id}")
    public Response renameDirectory(@PathParam("id") final long id,
                                    @Nonnull final String body, @Context @Nonnull final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);

        final AtlasUserDirectory existingDirectory = directoryAdapter.get(id);
        if (existingDirectory == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Absent JSON properties become null through RenameDirectoryEntity's creator, and the
        // checks below rely on that.
        final RenameDirectoryEntity renameData = JSONUtil.fromJson(body, RenameDirectoryEntity.class);
        final String newName = renameData.getNewName();
        // A null, empty or whitespace-only name is rejected with 400 before anything is compared
        // or written; both {"newDescription":"x"} and {"newName":"  "} end here.
        if (newName == null || newName.trim().isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(JSONUtil.asJson("New name must be set")).build();
        }

        final String existingName = existingDirectory.getName();
        final String existingDescription = existingDirectory.getDescription();

        final String newDescription = renameData.getNewDescription();
        // No write happens when the name is unchanged and the description is absent or equal. The
        // caller still receives the current selection, the same shape as after a real rename.
        if (newName.equals(existingName) && (newDescription == null || newDescription.equals(existingDescription))) {
            return Response.ok()
                    .entity(JSONUtil.asJson(new DirectorySelection(connectorService.getAllDirectories(), false)))
                    .cacheControl(ccNoCache)
                    .build();
        }

        final AtlasUserDirectoryBuilder directoryBuilder = AtlasUserDirectory.builder()
                .id(existingDirectory.getId())
                .name(newName);
        // A null or blank description keeps the stored one, so a rename cannot clear a
        // description. For example, the same name with newDescription " " passes the check above,
        // then writes the old values back.
        if (newDescription == null || newDescription.trim().isEmpty()) {
            directoryBuilder.description(existingDescription);
        } else {
            directoryBuilder.description(newDescription);
        }
        final AtlasUserDirectory directoryToUpdate = directoryBuilder.build();
        // Adapter failures are turned into responses here instead of propagating: not-found or
        // invalid operation become 500 with the exception message, and a taken name becomes 400
        // with a fixed text.
        try {
            directoryAdapter.update(directoryToUpdate);

            return Response.ok()
                    .entity(JSONUtil.asJson(new DirectorySelection(connectorService.getAllDirectories(), false)))
                    .cacheControl(ccNoCache)
                    .build();
        } catch (DirectoryNotFoundException | InvalidOperationException e) {
            return Response.serverError().entity(JSONUtil.asJson(e.getMessage())).build();
        } catch (DirectoryNameExistsAlreadyException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(JSONUtil.asJson("Directory name is already in use")).build();
        }
    }

    /**
     * Request body for renameDirectory; both properties are optional and fixed once constructed.
     */
    public static class RenameDirectoryEntity {
        @Nullable
        private final String newName;
        @Nullable
        private final String newDescription;

        /**
         * Jackson calls this creator with properties matched by name; any property missing from
         * the JSON arrives as null.
         */
        @JsonCreator
        public RenameDirectoryEntity(final @Nullable @JsonProperty("newName") String newName,
                                     final @Nullable @JsonProperty("newDescription") String newDescription) {
            this.newName = newName;
            this.newDescription = newDescription;
        }

        @Nullable
        public String getNewName() {
            return newName;
        }

        @Nullable
        public String getNewDescription() {
            return newDescription;
        }
    }

}
