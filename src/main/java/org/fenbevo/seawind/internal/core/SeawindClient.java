/*
 * Wraps the Seawind HTTP API for user info, activation, folders, workbooks, sheets, attachments
 * and workbook extensions, sending JSON and multipart bodies under a versioned media type with
 * optional Basic authorization. JSON calls go through execute, which builds the request with
 * makeRequest, runs it through executeRequestWithRetry, unwraps the "data" envelope and lets an
 * optional ResponseValidator check it. File downloads instead pass an IResponseHandler that
 * streams a 200 response into an IOutputTarget and then writes a sidecar entry ending in .sha256
 * with the SHA-256 hex of the written bytes, which getFileHash reads back before falling back to
 * hashing the entry. The authorization string and debug flag are per-instance state, so
 * grantAuthorization must come before the JSON calls, or they fail with 401 without sending
 * anything.
 */
package org.fenbevo.seawind.internal.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenbevo.core.Core;
import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.io.IOutputTarget;
import org.fenbevo.core.net.Entity;
import org.fenbevo.core.net.FieldSet;
import org.fenbevo.core.net.http.HttpEntity;
import org.fenbevo.core.net.http.HttpEntityProxy;
import org.fenbevo.core.net.http.HttpException;
import org.fenbevo.core.net.http.HttpRequest;
import org.fenbevo.core.net.http.IResponseHandler;
import org.fenbevo.core.net.http.InvalidResponseValueException;
import org.fenbevo.core.net.http.JSONEntity;
import org.fenbevo.core.net.http.MultipartEntity;
import org.fenbevo.core.net.internal.EncodingUtils;
import org.fenbevo.core.util.Codec;
import org.fenbevo.core.util.FileUtils;

/**
 * The client of seawind HTTP APIs.
 *
 */
public class SeawindClient {

    /**
     * Thrown by uploadWorkbook, uploadSheet and uploadResources when the local check of the parts
     * to send fails; it is raised before any request is built, so nothing reaches the server.
     */
    public static class MissingFileException extends Exception {

        private static final long serialVersionUID = -2680012534002070493L;

    }

    /**
     * Only the fallback for the seawind.https property read in makeRequest, passed as its string
     * form.
     */
    private static final boolean HTTPS = true;

    private static final String HOST = "service.example";

    /**
     * Prefixed to every API path in makeRequest, so "user" becomes the request path
     * "/seawind/user".
     */
    private static final String BASE_PATH = "/seawind/";

    private static final String API_USER = "user";

    private static final String API_WORKBOOKS = "workbooks";

    private static final String API_FOLDERS = "folder";

    private static final String API_WORKBOOK_WITH_ID = "workbooks/%s";

    /**
     * Patterns like this are filled by EncodingUtils.format with the ids in order; workbook id w1
     * and sheet id s2 give workbooks/w1/sheets/s2.
     */
    private static final String API_SHEET_WITH_WORKBOOK_ID_AND_SHEET_ID = "workbooks/%s/sheets/%s";

    private static final String API_SHEET_CONTENT_WITH_WORKBOOK_ID_AND_SHEET_ID = "workbooks/%s/sheets/%s/content.json";

    private static final String API_SHEET_PREVIEW_IMAGE_WITH_WORKBOOK_ID_AND_SHEET_ID = "workbooks/%s/sheets/%s/preview.png";

    private static final String API_SHEET_THUMBNAIL_IMAGE_WITH_WORKBOOK_ID_AND_SHEET_ID = "workbooks/%s/sheets/%s/thumbnail.png";

    private static final String API_RESOURCES = "attachments";

    private static final String API_RESOURCE_WITH_HASH = "attachments/%s";

    private static final String API_WORKBOOK_EXTENSIONS = "workbooks/%s/extensions.json";

    private static final String API_ACTIVATE = "activate";

    /**
     * PARAM_WORKBOOK and PARAM_SHEET name the metadata part that makeEntity puts first in the
     * multipart body.
     */
    private static final String PARAM_WORKBOOK = "workbook";

    private static final String PARAM_SHEET = "sheet";

    private static final String PARAM_SHEET_CONTENT = "content.json";

    /**
     * With sheet id s2 this yields the part name sheets/s2/content.json, the key
     * checkWorkbookFiles requires for each sheet that has an id.
     */
    private static final String PARAM_SHEET_CONTENT_WITH_ID = "sheets/%s/content.json";

    private static final String PARAM_SHEET_PREVIEW = "preview.png";

    private static final String PARAM_SHEET_PREVIEW_WITH_ID = "sheets/%s/preview.png";

    /**
     * Query parameter carrying the sheet revision in deleteSheet.
     */
    private static final String PARAM_REV = "rev";

    /**
     * Part name given to every attachment in uploadResources; the parts differ only by their file
     * names, which are the hashes.
     */
    private static final String PARAM_VALIDATED = "validated";

    /**
     * Appended to an entry path to name the sidecar holding that entry's SHA-256 hex, as in a.json
     * and a.json.sha256.
     */
    private static final String HASH_SUFFIX = ".sha256";

    /**
     * Number of retries after the first attempt, so a request is tried at most four times.
     */
    private static final int TOTAL_RETRY_NUM = 3;

    /**
     * Milliseconds multiplied by the current retry count before each retry; the waits are 0, 10
     * and 20 seconds, 30 seconds in all before the final failure is thrown.
     */
    private static final int RETRY_DELAY_UNIT = 10000;

    /**
     * Sent as Accept on every request and as the type of JSON bodies; unwrapResponseData requires
     * the response Content-Type to equal this string exactly, parameters included.
     */
    private static final String API_MIME_TYPE = "application/vnd.seawind.api+json; version=1";

    /**
     * Content type forced onto sheet content parts by addSheetFiles.
     */
    private static final String API_OBJECT_MIME_TYPE = "application/vnd.seawind.object+json";

    private static final String PNG_MIME_TYPE = "image/png";

    /**
     * Post-check on an unwrapped response; anything it throws, including failed Eclipse
     * assertions, is wrapped by execute into an HttpException carrying the request.
     */
    private interface ResponseValidator {
        void validate(HttpRequest request, JSONObject data) throws Exception;
    }

    /**
     * Set by debug and never cleared; makeRequest reads it when a request is built, so only
     * requests built after the call are printed.
     */
    private boolean debugging = false;

    /**
     * Prints request details to the standard output.
     */
    public void debug() {
        this.debugging = true;
    }

    /**
     * Complete Authorization header value, or null when no credentials are held; isAuthorized and
     * authorized both key off null.
     */
    private String authorization = null;

    /**
     * @return Whether this client is holding valid authorization information to
     *         access Seawind APIs.
     */
    public boolean isAuthorized() {
        return authorization != null;
    }

    /**
     * Builds an HTTP Basic value from userName:authToken as ASCII, then Base64; for user a and
     * token b the value is Basic YTpi. Calling it again replaces the previous credentials.
     */
    public void grantAuthorization(String userName, String authToken) {
        this.authorization = "Basic "
                + String.valueOf(EncodingUtils.base64Encode(EncodingUtils
                        .toAsciiBytes(userName + ":" + authToken)));
    }

    public void revokeAuthorization() {
        this.authorization = null;
    }

    /**
     * Adds the header only when credentials are held, so requests made without them carry no
     * Authorization header at all.
     */
    private FieldSet authorized(FieldSet headers) {
        if (authorization == null)
            return headers;
        return headers.add("Authorization", authorization);
    }

    private FieldSet acceptAPIJSON(FieldSet headers) {
        return headers.add("Accept", API_MIME_TYPE);
    }

    /**
     * Every JSON body sent is an envelope {"data": ...}, the same shape unwrapResponseData expects
     * back.
     */
    private static JSONObject wrapData(Object data) {
        return new JSONObject().put("data", data);
    }

    /**
     * Requires the Content-Type to be exactly the versioned API type. When Content-Length is
     * given, it must equal the UTF-8 byte length of the body string. The "data" member may be an
     * object or a string holding JSON, which is parsed again. Assertion failures are not caught
     * here, so they escape as Eclipse AssertionFailedException rather than HttpException. Only
     * JSON and invalid-value errors are wrapped.
     */
    private static JSONObject unwrapResponseData(HttpRequest request)
            throws HttpException {
        try {
            Assert.isTrue(API_MIME_TYPE
                    .equals(request.getResponseHeader("Content-Type")));
            String contentLength = request.getResponseHeader("Content-Length");
            if (contentLength != null && !contentLength.equals("")) {
                Assert.isTrue(request.getResponseAsString().getBytes(
                        StandardCharsets.UTF_8).length == Integer.valueOf(contentLength));
            }
            JSONObject response = request.getResponseAsJSONChecked();
            Object data = response.get("data");
            if (data instanceof String) {
                return new JSONObject((String) data);
            }
            Assert.isTrue(data != null);
            Assert.isTrue(data instanceof JSONObject);
            return (JSONObject) data;
        } catch (InvalidResponseValueException e) {
            throw new HttpException(request, e);
        } catch (JSONException e) {
            throw new HttpException(request, e);
        }
    }

    /**
     * Applied to errors leaving the retry loop and to IO errors raised inside download handlers,
     * so callers get the form produced by SeawindHttpException.unwrap.
     */
    private static HttpException unwrapErrorInfo(HttpException e) {
        return SeawindHttpException.unwrap(e);
    }

    /**
     * Builds a multipart body whose first part, named metaName, is the enveloped metadata typed as
     * API_MIME_TYPE, followed by any file parts in their FieldSet order; a null or empty metaName
     * fails Assert.isLegal.
     */
    private static HttpEntity makeEntity(JSONObject meta, String metaName,
            FieldSet files) {
        Assert.isLegal(metaName != null && !"".equals(metaName));
        HttpEntity metaEntity = new HttpEntityProxy(
                new JSONEntity(wrapData(meta), false), API_MIME_TYPE);
        FieldSet parts = new FieldSet().add(metaName, metaEntity);
        if (files != null && !files.isEmpty()) {
            parts.addAll(files);
        }
        return new MultipartEntity(parts);
    }

    private JSONObject execute(IProgressMonitor monitor, String api,
            FieldSet queries, String method, HttpEntity entity,
            ResponseValidator validator)
            throws HttpException, InterruptedException {
        // The request is built before the authorization check so the 401 exception can carry it;
        // without credentials nothing is sent and no retry happens.
        HttpRequest request = makeRequest(api, queries, method, entity, null);
        if (!isAuthorized())
            throw new HttpException(request, 401, "Unauthorized", null);

        executeRequestWithRetry(monitor, request, 0);

        // Content-Type, length and envelope failures raised here are not retried, since the retry
        // loop covers only request execution.
        JSONObject data = unwrapResponseData(request);
        if (validator != null) {
            try {
                validator.validate(request, data);
            } catch (Exception e) {
                throw new HttpException(request, e);
            }
        }
        return data;
    }

    /**
     * Every request gets Accept plus Authorization when held, and 30-second connect and read
     * timeouts. Integer.getInteger gives -1 when seawind.port is unset or not a number.
     */
    private HttpRequest makeRequest(String api, FieldSet queries, String method,
            HttpEntity entity, IResponseHandler responseHandler) {
        FieldSet headers = authorized(acceptAPIJSON(new FieldSet()));
        // The system properties seawind.https, seawind.host and seawind.port point the client at
        // another service, such as a local one.
        HttpRequest request = new HttpRequest(
                Boolean.parseBoolean(System.getProperty("seawind.https", String.valueOf(HTTPS))),
                System.getProperty("seawind.host", HOST), Integer.getInteger("seawind.port", -1),
                BASE_PATH + api, queries, null, method, headers, entity,
                new FieldSet().add("connectTimeout", 30000).add("readTimeout",
                        30000),
                responseHandler);
        if (debugging) {
            request.debug(System.out);
        }
        return request;
    }

    public JSONObject downloadUserInfo(IProgressMonitor monitor)
            throws HttpException, InterruptedException {
        return execute(monitor, API_USER, null, "GET", null,
                null);
    }

    /**
     * The license key is normalized by trimLicenseKey and the email lower-cased, so differently
     * typed input yields the same body.
     */
    public JSONObject activate(IProgressMonitor monitor, String email,
            String license, String uuid)
            throws HttpException, InterruptedException {
        return execute(monitor, API_ACTIVATE, null, "POST",
                new HttpEntityProxy(new JSONEntity(wrapData(
                        new JSONObject().put("key", trimLicenseKey(license))
                                .put("email", email.toLowerCase())
                                .put("uuid", uuid)),
                        false),
                        API_MIME_TYPE),
                null);
    }

    public JSONObject downloadFolderList(IProgressMonitor monitor)
            throws HttpException, InterruptedException {
        return execute(monitor, API_FOLDERS, null, "GET", null,
                null);
    }

    public JSONObject downloadWorkbookList(IProgressMonitor monitor)
            throws HttpException, InterruptedException {
        return execute(monitor, API_WORKBOOKS, null, "GET",
                null, null);
    }

    /**
     * The validator rejects a response whose data.id differs from the requested id; a missing id
     * makes getString throw, which execute wraps the same way.
     */
    public JSONObject downloadWorkbook(IProgressMonitor monitor,
            String workbookId) throws HttpException, InterruptedException {
        return execute(monitor,
                EncodingUtils.format(API_WORKBOOK_WITH_ID,
                        new Object[] { workbookId }),
                null, "GET", null, new ResponseValidator() {
                    public void validate(HttpRequest request, JSONObject data)
                            throws Exception {
                        Assert.isTrue(workbookId.equals(data.getString("id")));
                    }
                });
    }

    /**
     * A null list is sent as an empty object inside the data envelope, built inline with the same
     * shape wrapData produces.
     */
    public JSONObject uploadFolderList(IProgressMonitor monitor,
            JSONObject folderListObject)
            throws HttpException, InterruptedException {
        if (folderListObject == null) {
            folderListObject = new JSONObject();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("data", folderListObject);
        HttpEntity entity = new HttpEntityProxy(new JSONEntity(jsonObject, false), API_MIME_TYPE);
        return execute(monitor, API_FOLDERS, null, "PUT", entity,
                null);

    }

    /**
     * Writes workbookId into the caller's object as "id", creating an object if null, so the
     * metadata always names the target. checkWorkbookFiles must pass before anything is sent; file
     * keys made by addSheetFiles with a sheet id satisfy it.
     */
    public JSONObject uploadWorkbook(IProgressMonitor monitor,
            String workbookId, JSONObject workbookObject, FieldSet files)
            throws HttpException, InterruptedException, MissingFileException {
        if (workbookObject == null) {
            workbookObject = new JSONObject();
        }
        workbookObject.put("id", workbookId);

        if (!checkWorkbookFiles(workbookObject, files))
            throw new MissingFileException();
        return execute(monitor,
                EncodingUtils.format(API_WORKBOOK_WITH_ID,
                        new Object[] { workbookId }),
                null, "PUT",
                makeEntity(workbookObject, PARAM_WORKBOOK, files),
                new ResponseValidator() {
                    public void validate(HttpRequest request, JSONObject data)
                            throws Exception {
                        Assert.isTrue(workbookId.equals(data.getString("id")));
                    }
                });
    }

    /**
     * Returns true when every listed sheet that has an id has both sheets/<id>/content.json and
     * sheets/<id>/preview.png in files, and, if the object has extensions, an extensions.json
     * part. For sheets [{"id":"s1"}] the files need both sheets/s1 keys; lacking either gives
     * false. JSON errors, such as a sheet entry without an id, also yield false.
     */
    private boolean checkWorkbookFiles(JSONObject workbookObject,
            FieldSet files) {
        if (workbookObject == null)
            return false;

        try {
            if (workbookObject.has("sheets")) {
                JSONArray sheets = workbookObject.getJSONArray("sheets");
                if (sheets != null && sheets.length() != 0) {
                    // Entries that are not JSON objects are skipped rather than rejected.
                    for (Object ele : sheets) {
                        if (ele instanceof JSONObject) {
                            JSONObject sheet = (JSONObject) ele;
                            String id = sheet.getString("id");
                            if (id != null) {
                                if (files == null)
                                    return false;

                                Object content = files
                                        .get(EncodingUtils.format(
                                                PARAM_SHEET_CONTENT_WITH_ID,
                                                new Object[] { id }));
                                Object preview = files
                                        .get(EncodingUtils.format(
                                                PARAM_SHEET_PREVIEW_WITH_ID,
                                                new Object[] { id }));
                                if (content == null || preview == null)
                                    return false;
                            }
                        }
                    }
                }
            }

            // Reached only after all sheets have passed; when extensions is present, the presence
            // of extensions.json alone decides the result.
            if (workbookObject.has("extensions")) {
                if (files == null)
                    return false;
                Object extensions = files.get("extensions.json");
                if (extensions != null)
                    return true;
                else
                    return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Succeeds only if the response echoes the deleted workbook's id.
     */
    public JSONObject deleteWorkbook(IProgressMonitor monitor,
            String workbookId) throws HttpException, InterruptedException {
        return execute(monitor,
                EncodingUtils.format(API_WORKBOOK_WITH_ID,
                        new Object[] { workbookId }),
                null, "DELETE", null, new ResponseValidator() {
                    public void validate(HttpRequest request, JSONObject data)
                            throws Exception {
                        Assert.isTrue(workbookId.equals(data.getString("id")));
                    }
                });
    }

    /**
     * Uses data.get rather than getString, so an id of another JSON type simply fails the equality
     * check.
     */
    public JSONObject downloadSheet(IProgressMonitor monitor, String workbookId,
            String sheetId) throws HttpException, InterruptedException {
        return execute(monitor, EncodingUtils.format(
                API_SHEET_WITH_WORKBOOK_ID_AND_SHEET_ID,
                new Object[] { workbookId, sheetId }),
                null, "GET", null, new ResponseValidator() {
                    public void validate(HttpRequest request, JSONObject data)
                            throws Exception {
                        Assert.isTrue(sheetId.equals(data.get("id")));
                    }
                });
    }

    /**
     * Only a 200 response is written, through writeEntityToWithHashCheck with SHA-1 against hash
     * when one is given; other status codes write nothing here. This path does not check
     * isAuthorized, so the request is sent with or without credentials.
     */
    public void downloadSheetContent(IProgressMonitor monitor,
            String workbookId, String sheetId, IOutputTarget target,
            String targetPath, String hash)
            throws HttpException, InterruptedException {
        String api = EncodingUtils.format(
                API_SHEET_CONTENT_WITH_WORKBOOK_ID_AND_SHEET_ID,
                new Object[] { workbookId, sheetId });

        HttpRequest request = makeRequest(api, null, "GET",
                null, new IResponseHandler() {
                    public void handleResponseEntity(IProgressMonitor monitor,
                            HttpRequest request, HttpEntity entity)
                            throws InterruptedException, IOException {
                        if (request
                                .getStatusCode() == HttpURLConnection.HTTP_OK) {
                            try {
                                writeEntityToWithHashCheck(entity, target,
                                        targetPath, "SHA-1", hash);
                            } catch (IOException e) {
                                // Any IO failure, a hash mismatch included, is turned into an
                                // HttpException for this request and then converted by
                                // unwrapErrorInfo.
                                throw unwrapErrorInfo(
                                        new HttpException(request, e));
                            }
                        }
                    }
                });

        executeRequestWithRetry(monitor, request, 0);
    }

    /**
     * Writes a 200 response straight to the target with no hash check, followed by its SHA-256
     * sidecar.
     */
    public void downloadSheetPreviewImage(IProgressMonitor monitor,
            String workbookId, String sheetId, IOutputTarget target,
            String targetPath) throws HttpException, InterruptedException {
        String api = EncodingUtils.format(
                API_SHEET_PREVIEW_IMAGE_WITH_WORKBOOK_ID_AND_SHEET_ID,
                new Object[] { workbookId, sheetId });

        HttpRequest request = makeRequest(api, null, "GET",
                null, new IResponseHandler() {
                    public void handleResponseEntity(IProgressMonitor monitor,
                            HttpRequest request, HttpEntity entity)
                            throws InterruptedException, IOException {
                        if (request
                                .getStatusCode() == HttpURLConnection.HTTP_OK) {
                            writeEntityTo(entity, target, targetPath);
                        }
                    }
                });

        executeRequestWithRetry(monitor, request, 0);
    }

    /**
     * Same flow as downloadSheetPreviewImage against the thumbnail path.
     */
    public void downloadSheetThumbnailImage(IProgressMonitor monitor,
            String workbookId, String sheetId, IOutputTarget target,
            String targetPath) throws HttpException, InterruptedException {
        String api = EncodingUtils.format(
                API_SHEET_THUMBNAIL_IMAGE_WITH_WORKBOOK_ID_AND_SHEET_ID,
                new Object[] { workbookId, sheetId });

        HttpRequest request = makeRequest(api, null, "GET",
                null, new IResponseHandler() {
                    public void handleResponseEntity(IProgressMonitor monitor,
                            HttpRequest request, HttpEntity entity)
                            throws InterruptedException, IOException {
                        if (request
                                .getStatusCode() == HttpURLConnection.HTTP_OK) {
                            writeEntityTo(entity, target, targetPath);
                        }
                    }
                });

        executeRequestWithRetry(monitor, request, 0);
    }

    /**
     * Adds a sheet's content and preview parts, wrapping each entity in a proxy when its type
     * differs from the one the API expects. With a null sheetId the keys are content.json and
     * preview.png, as uploadSheet sends; with sheet id s1 they are sheets/s1/content.json and
     * sheets/s1/preview.png, as checkWorkbookFiles requires. Null entities are added unwrapped.
     */
    public FieldSet addSheetFiles(FieldSet files, String sheetId,
            HttpEntity content, HttpEntity previewImage) {
        if (content != null && !API_OBJECT_MIME_TYPE
                .equals(content.getContentType())) {
            content = new HttpEntityProxy(content, API_OBJECT_MIME_TYPE);
        }
        if (previewImage != null
                && !PNG_MIME_TYPE.equals(previewImage.getContentType())) {
            previewImage = new HttpEntityProxy(previewImage, PNG_MIME_TYPE);
        }
        if (sheetId == null) {
            return files.add(PARAM_SHEET_CONTENT, content).add(PARAM_SHEET_PREVIEW,
                    previewImage);
        } else {
            return files
                    .add(EncodingUtils.format(PARAM_SHEET_CONTENT_WITH_ID,
                            new Object[] { sheetId }), content)
                    .add(EncodingUtils.format(PARAM_SHEET_PREVIEW_WITH_ID,
                            new Object[] { sheetId }), previewImage);
        }
    }

    /**
     * Sets id on the caller's object, sends content and preview under unprefixed part names next
     * to the sheet metadata part, and requires the response to echo the id and carry a string rev;
     * getString throws when rev is missing, failing the call.
     */
    public JSONObject uploadSheet(IProgressMonitor monitor, String workbookId,
            String sheetId, JSONObject sheetObject, HttpEntity content,
            HttpEntity previewImage)
            throws HttpException, InterruptedException, MissingFileException {
        if (sheetObject == null) {
            sheetObject = new JSONObject();
        }

        sheetObject.put("id", sheetId);

        FieldSet files = addSheetFiles(new FieldSet(), null, content,
                previewImage);
        if (!checkSheetFiles(sheetObject, files))
            throw new MissingFileException();
        return execute(monitor, EncodingUtils.format(
                API_SHEET_WITH_WORKBOOK_ID_AND_SHEET_ID,
                new Object[] { workbookId, sheetId }), null, "PUT",
                makeEntity(sheetObject, PARAM_SHEET, files),
                new ResponseValidator() {
                    public void validate(HttpRequest request, JSONObject data)
                            throws Exception {
                        Assert.isTrue(sheetId.equals(data.getString("id")));
                        data.getString("rev");
                    }
                });
    }

    /**
     * Only a null object fails this check; the files are not inspected.
     */
    private boolean checkSheetFiles(JSONObject sheetObject, FieldSet files) {
        if (sheetObject == null)
            return false;

        return true;
    }

    /**
     * Sends rev as a query parameter and succeeds only if the response echoes the sheet id and
     * reports deleted as true.
     */
    public JSONObject deleteSheet(IProgressMonitor monitor, String workbookId,
            String sheetId, String rev) throws HttpException, InterruptedException {
        return execute(monitor, EncodingUtils.format(
                        API_SHEET_WITH_WORKBOOK_ID_AND_SHEET_ID,
                        new Object[] { workbookId, sheetId }),
                new FieldSet().add(PARAM_REV, rev),
                "DELETE", null,
                new ResponseValidator() {
                    public void validate(HttpRequest request, JSONObject data)
                            throws Exception {
                        Assert.isTrue(sheetId.equals(data.getString("id")));
                        Assert.isTrue(data.getBoolean("deleted"));
                    }
                });
    }

    /**
     * Attachments are addressed by content hash: the hash is the path segment, the target entry
     * name and the expected SHA-256 hex, so a body whose digest differs from its name never
     * reaches the target.
     */
    public void downloadResource(IProgressMonitor monitor, final String hash,
            final IOutputTarget target) throws HttpException, InterruptedException {
        String api = EncodingUtils.format(API_RESOURCE_WITH_HASH,
                new Object[] { hash });

        HttpRequest request = makeRequest(api, null, "GET",
                null, new IResponseHandler() {
                    public void handleResponseEntity(IProgressMonitor monitor,
                            HttpRequest request, HttpEntity entity)
                            throws InterruptedException, IOException {
                        if (request
                                .getStatusCode() == HttpURLConnection.HTTP_OK) {
                            try {
                                writeEntityToWithHashCheck(entity, target, hash,
                                        "SHA-256", hash);
                            } catch (IOException e) {
                                throw unwrapErrorInfo(new HttpException(request, e));
                            }
                        }
                    }
                });

        executeRequestWithRetry(monitor, request, 0);
    }

    /**
     * Collects one validated part per hash the source holds, with the hash as file name. Absent
     * hashes are skipped; if none remain nothing is sent, and if only some remain
     * checkResourceFiles fails. For hashes {a, b, c} with only a and b present, two parts against
     * three hashes throws MissingFileException. The response is not unwrapped or validated here.
     */
    public void uploadResources(IProgressMonitor monitor, Set<String> hashes,
            IInputSource source)
            throws HttpException, InterruptedException, MissingFileException {
        FieldSet parts = new FieldSet();
        for (String hash : hashes) {
            if (!source.hasEntry(hash))
                continue;
            StorageEntryEntity entity = new StorageEntryEntity(source, hash);
            entity.setFileName(hash);
            parts.add(PARAM_VALIDATED, entity);
        }
        if (parts.isEmpty())
            return;

        if (!checkResourceFiles(hashes, parts))
            throw new MissingFileException();

        HttpRequest request = makeRequest(API_RESOURCES, null, "POST",
                new MultipartEntity(parts), null);
        executeRequestWithRetry(monitor, request, 0);
    }

    /**
     * Passes only when there is one part per requested hash and the part list holds no null.
     */
    private boolean checkResourceFiles(Set<String> hashes, FieldSet files) {
        if (hashes == null || files == null)
            return false;

        if (hashes.size() == files.size() && !files.toList().contains(null))
            return true;
        return false;
    }

    public void downloadWorkbookExtensions(IProgressMonitor monitor,
            final String workbookId, final IOutputTarget target,
            final String targetPath, final String hash)
            throws HttpException, InterruptedException  {

        String api = EncodingUtils.format(API_WORKBOOK_EXTENSIONS,
                new Object[] { workbookId });

        HttpRequest request = makeRequest(api, null, "GET", null,
                new IResponseHandler() {
                    public void handleResponseEntity(IProgressMonitor monitor,
                            HttpRequest request, HttpEntity entity)
                            throws InterruptedException, IOException {
                        if (request.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            try {
                                writeEntityToWithHashCheck(entity, target, targetPath,
                                        "SHA-1", hash);
                            } catch (IOException e) {
                                throw unwrapErrorInfo(new HttpException(request, e));
                            }
                        }
                    }
                });

        executeRequestWithRetry(monitor, request, 0);
    }

    /**
     * Retries by recursion with the same request object: after a failure at count n it sleeps n
     * times RETRY_DELAY_UNIT and tries again, until the count reaches TOTAL_RETRY_NUM, when the
     * last error is converted and thrown. InterruptedException from the sleep or the request is
     * not retried.
     */
    private void executeRequestWithRetry(IProgressMonitor monitor,
            HttpRequest request, int retryCount)
            throws InterruptedException, HttpException {
        // Each attempt converts the caller's monitor afresh with 100 units of work.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
        try {
            request.execute(subMonitor);
        } catch (HttpException e) {
            if (retryCount >= TOTAL_RETRY_NUM) {
                throw unwrapErrorInfo(e);
            } else {
                Thread.sleep(RETRY_DELAY_UNIT * retryCount);
                retryCount++;
                executeRequestWithRetry(monitor, request, retryCount);
            }
        }
    }

    /**
     * Streams entity into targetPath while hashing it with SHA-256, then writes the hex digest to
     * the .sha256 sidecar. The sidecar is written only after the target stream closes and only if
     * the copy succeeded.
     */
    public static void writeEntityTo(Entity entity, IOutputTarget target,
            String targetPath) throws IOException {

        MessageDigest digest = getFileHashDigest();
        OutputStream targetStream = new DigestOutputStream(
                target.openEntryStream(targetPath), digest);
        try {
            entity.writeTo(targetStream);
        } finally {
            targetStream.close();
        }
        String hash = String.valueOf(Codec.hexEncode(digest.digest(), false));
        writeText(hash, target, toHashPath(targetPath));
    }

    /**
     * Downloads into a workspace temp file first, so a body that fails the hash check never
     * reaches the target. The check uses algorithm against hash and is skipped when hash is null
     * or empty; the sidecar always holds SHA-256 whatever algorithm was checked.
     */
    public static void writeEntityToWithHashCheck(Entity entity, IOutputTarget target,
            String targetPath, String algorithm, String hash) throws IOException {
        String tempPath = Core.getWorkspace().getTempFile("seawind/" + targetPath);

        OutputStream os = new FileOutputStream(tempPath);
        try {
            entity.writeTo(os);
        } finally {
            os.close();
        }

        if (hash != null && !hash.equals("")) {
            if (!checkContentHash(tempPath, hash, algorithm)) {
                (new File(tempPath)).delete();
                throw new IOException("Did not download the whole file.");
            }
        }

        // The copy from the temp file recomputes SHA-256 over the bytes actually written to the
        // target, for the sidecar.
        MessageDigest digest = getFileHashDigest();
        InputStream input = new FileInputStream(tempPath);
        OutputStream targetStream;
        // If the target cannot be opened, the temp input is closed and the file removed here,
        // because the finally below is not yet in force.
        try {
            targetStream = new DigestOutputStream(target.openEntryStream(targetPath), digest);
        } catch (IOException e) {
            input.close();
            (new File(tempPath)).delete();
            throw e;
        }

        try {
            byte[] buffer = new byte[4096];
            int numRead = -1;
            while ((numRead = input.read(buffer)) != -1) {
                targetStream.write(buffer, 0, numRead);
            }
        } finally {
            // The temp file is closed and deleted whether or not the copy succeeds.
            input.close();
            targetStream.close();
            (new File(tempPath)).delete();
        }
        String digestHex = String.valueOf(Codec.hexEncode(digest.digest(), false));
        writeText(digestHex, target, toHashPath(targetPath));
    }

    /**
     * Returns whether the hex digest of the file equals hash exactly, case included. IO errors and
     * unknown algorithm names yield false, which the caller reports as an incomplete download.
     */
    private static boolean checkContentHash(String filePath, String hash, String algorithm) {
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] bytes = new byte[4096];
            int numRead = -1;
            while ((numRead = is.read(bytes)) != -1) {
                // Only the bytes read are hashed: a short final read of 100 bytes adds a 100-byte
                // copy, not the whole 4096-byte buffer.
                if (numRead == bytes.length) {
                    digest.update(bytes);
                } else {
                    digest.update(Arrays.copyOf(bytes, numRead));
                }
            }

            String contentHash = String.valueOf(Codec.hexEncode(digest.digest(), false));

            if (hash != null && hash.equals(contentHash))
                return true;
            else
                return false;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String toHashPath(String entryPath) {
        return entryPath + HASH_SUFFIX;
    }

    /**
     * SHA-256 is an algorithm every Java platform must provide, so the checked exception is
     * rethrown unchecked.
     */
    private static MessageDigest getFileHashDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the entry is absent. A present sidecar's text is returned as is, without
     * reading the entry; otherwise the entry is read to the end through a DigestInputStream and
     * its SHA-256 hex returned, with no sidecar written.
     */
    public static String getFileHash(IInputSource source, String entryPath)
            throws IOException {
        if (!source.hasEntry(entryPath))
            return null;

        String hashPath = toHashPath(entryPath);
        if (source.hasEntry(hashPath)) {
            return readText(source, hashPath);
        }

        MessageDigest digest = getFileHashDigest();
        InputStream stream = source.openEntryStream(entryPath);
        InputStream dis = new DigestInputStream(stream, digest);
        byte[] bytes = new byte[4096];
        try {
            while (dis.read(bytes) != -1)
                ;
        } finally {
            dis.close();
        }

        return String.valueOf(Codec.hexEncode(digest.digest(), false));
    }

    /**
     * Encodes text as UTF-8; used for the .sha256 sidecars.
     */
    public static void writeText(String text, IOutputTarget target,
            String entryPath) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        OutputStream stream = target.openEntryStream(entryPath);
        try {
            stream.write(bytes);
        } finally {
            stream.close();
        }
    }

    /**
     * Buffers the whole entry in memory and decodes it as UTF-8, the inverse of writeText.
     */
    public static String readText(IInputSource source, String entryPath)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream stream = source.openEntryStream(entryPath);
            try {
                FileUtils.transfer(stream, bytes, false);
            } finally {
                stream.close();
            }
        } finally {
            bytes.close();
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Upper-cases the key so the armor markers match in any case, keeps the text between ---BEGIN
     * LICENSE KEY--- and ---END LICENSE KEY--- when present, and drops every character outside A-Z
     * and 0-9. For "---begin license key---\nab-12 cd\n---end license key---" the result is
     * AB12CD; for plain "ab-12" it is AB12.
     */
    private static String trimLicenseKey(String key) {
        key = key.toUpperCase();
        int startIndex;
        startIndex = key.indexOf("---BEGIN LICENSE KEY---");
        if (startIndex < 0) {
            startIndex = 0;
        } else {
            // 23 is the length of the begin marker, so the key starts right after it.
            startIndex += 23;
        }

        int endIndex;
        endIndex = key.indexOf("---END LICENSE KEY---");
        // Without an end marker the key runs to the end of the string.
        if (endIndex < 0) {
            endIndex = key.length();
        }
        key = key.substring(startIndex, endIndex).replaceAll("[^A-Z0-9]", "");
        return key;
    }

}
