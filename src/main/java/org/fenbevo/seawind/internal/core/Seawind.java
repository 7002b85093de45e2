/*
 * Holds the string constants shared by this package: JSON property keys, a few fixed values, the
 * resources/ path prefix, PROP_ names and media type strings. Each KEY_ value is the literal JSON
 * property name, so changing one changes every place that writes or reads that property. The class
 * is never instantiated; its private constructor throws.
 */
package org.fenbevo.seawind.internal.core;

public class Seawind {

    /**
     * Basic keys used across objects; SeawindFile reads and writes KEY_ID.
     */
    public static final String KEY_ID = "id"; //$NON-NLS-1$
    public static final String KEY_NAME = "name"; //$NON-NLS-1$
    public static final String KEY_TITLE = "title"; //$NON-NLS-1$
    public static final String KEY_PWD = "pwd"; //$NON-NLS-1$
    public static final String KEY_PWD_HINT = "pwdHint"; //$NON-NLS-1$

    /**
     * Keys for collection and bookkeeping fields. KEY_REV, KEY_MODIFICATION_TIME and KEY_SHEETS
     * have the same text as their PROP_ counterparts below.
     */
    public static final String KEY_FILES = "files"; //$NON-NLS-1$
    public static final String KEY_FOLDERS = "folders"; //$NON-NLS-1$
    public static final String KEY_DATA = "data"; //$NON-NLS-1$
    public static final String KEY_ERROR = "error"; //$NON-NLS-1$
    public static final String KEY_SHEETS = "sheets"; //$NON-NLS-1$
    public static final String KEY_SHEET_ORDER = "sheetOrder"; //$NON-NLS-1$
    public static final String KEY_REV = "rev"; //$NON-NLS-1$
    public static final String KEY_MODIFICATION_TIME = "modificationTime"; //$NON-NLS-1$
    public static final String KEY_CREATION_TIME = "creationTime"; //$NON-NLS-1$

    /**
     * Unlike the camelCase keys elsewhere, KEY_FULL_NAME and KEY_EMAIL_HASH map to all-lowercase
     * names, fullname and emailhash. Any code matching these keys must use exactly that spelling.
     */
    public static final String KEY_USER = "user"; //$NON-NLS-1$
    public static final String KEY_GRANT = "grant"; //$NON-NLS-1$
    public static final String KEY_FULL_NAME = "fullname"; //$NON-NLS-1$
    public static final String KEY_EMAIL_HASH = "emailhash"; //$NON-NLS-1$
    public static final String KEY_TOKEN = "token"; //$NON-NLS-1$
    public static final String KEY_XTOKEN = "xtoken"; //$NON-NLS-1$
    public static final String KEY_EXPIRE_TIME = "expireTime"; //$NON-NLS-1$

    /**
     * KEY_WORKBOOKS holds the same text as PROP_WORKBOOKS, so both constants yield the same
     * string.
     */
    public static final String KEY_CLIENT = "client"; //$NON-NLS-1$
    public static final String KEY_TYPE = "type"; //$NON-NLS-1$
    public static final String KEY_DEVICE = "device"; //$NON-NLS-1$
    public static final String KEY_WORKBOOKS = "workbooks"; //$NON-NLS-1$
    public static final String KEY_DELETED = "deleted"; //$NON-NLS-1$

    /**
     * From KEY_ALIGN onward the keys are listed alphabetically. ExtensionsSerializer uses
     * KEY_PROVIDER, KEY_RESOURCE_REFS, KEY_ATTRS, KEY_NAME, KEY_CONTENT and KEY_EXTENSIONS from
     * this group to build extension JSON.
     */
    public static final String KEY_HASH = "hash"; //$NON-NLS-1$
    public static final String KEY_CONTENT_PATH = "contentPath"; //$NON-NLS-1$
    public static final String KEY_PREVIEW_PATH = "previewPath"; //$NON-NLS-1$
    public static final String KEY_ALIGN = "align"; //$NON-NLS-1$
    public static final String KEY_AMOUNT = "amount"; //$NON-NLS-1$
    public static final String KEY_ANGLE = "angle"; //$NON-NLS-1$
    /**
     * In extension JSON this holds an object mapping each attribute key to its value.
     * ExtensionsSerializer leaves it out when there are no attributes.
     */
    public static final String KEY_ATTRS = "attrs"; //$NON-NLS-1$
    public static final String KEY_AUTHOR = "author"; //$NON-NLS-1$
    public static final String KEY_BOUNDARIES = "boundaries"; //$NON-NLS-1$
    public static final String KEY_BRANCH = "branch"; //$NON-NLS-1$
    public static final String KEY_CHILDREN = "children"; //$NON-NLS-1$
    public static final String KEY_COMMENTS = "comments"; //$NON-NLS-1$
    /**
     * In extension JSON this holds either a text string or an array of child element objects,
     * never both.
     */
    public static final String KEY_CONTENT = "content"; //$NON-NLS-1$
    public static final String KEY_CONTROL_POINTS = "controlPoints"; //$NON-NLS-1$
    public static final String KEY_END1_ID = "end1Id"; //$NON-NLS-1$
    public static final String KEY_END2_ID = "end2Id"; //$NON-NLS-1$
    /**
     * Top-level key for the extension array. It is left out when there are no extensions.
     */
    public static final String KEY_EXTENSIONS = "extensions"; //$NON-NLS-1$
    public static final String KEY_GROUPS = "groups"; //$NON-NLS-1$
    public static final String KEY_HEIGHT = "height"; //$NON-NLS-1$
    public static final String KEY_HREF = "href"; //$NON-NLS-1$
    public static final String KEY_HTML = "html"; //$NON-NLS-1$
    public static final String KEY_IMAGE = "image"; //$NON-NLS-1$
    public static final String KEY_LABELS = "labels"; //$NON-NLS-1$
    public static final String KEY_LEGEND = "legend"; //$NON-NLS-1$
    public static final String KEY_MARKER_ID = "markerId"; //$NON-NLS-1$
    public static final String KEY_MARKERS = "markers"; //$NON-NLS-1$
    public static final String KEY_NOTES = "notes"; //$NON-NLS-1$
    public static final String KEY_NUMBERING = "numbering"; //$NON-NLS-1$
    public static final String KEY_NUMBER_FORMAT = "numberFormat"; //$NON-NLS-1$
    public static final String KEY_NUMBER_DEPTH = "numberDepth"; //$NON-NLS-1$
    public static final String KEY_PARAGRAPHS = "paragraphs"; //$NON-NLS-1$
    public static final String KEY_PLAIN = "plain"; //$NON-NLS-1$
    public static final String KEY_POSITION = "position"; //$NON-NLS-1$
    public static final String KEY_PREFIX = "prefix"; //$NON-NLS-1$
    public static final String KEY_PREPENDING_NUMBERS = "prependingNumbers"; //$NON-NLS-1$
    public static final String KEY_PROPERTIES = "properties"; //$NON-NLS-1$
    /**
     * Holds the provider name written first for each extension object.
     */
    public static final String KEY_PROVIDER = "provider"; //$NON-NLS-1$
    public static final String KEY_RANGE = "range"; //$NON-NLS-1$
    public static final String KEY_RELATIONSHIPS = "relationships"; //$NON-NLS-1$
    public static final String KEY_RESOURCE = "resource"; //$NON-NLS-1$
    public static final String KEY_RESOURCES = "resources"; //$NON-NLS-1$
    /**
     * Holds the attachment URLs built from file-entry resource ids.
     */
    public static final String KEY_RESOURCE_REFS = "resourceRefs"; //$NON-NLS-1$
    public static final String KEY_ROOT_TOPIC = "rootTopic"; //$NON-NLS-1$
    public static final String KEY_SETTINGS = "settings"; //$NON-NLS-1$
    public static final String KEY_SPANS = "spans"; //$NON-NLS-1$
    public static final String KEY_SRC = "src"; //$NON-NLS-1$
    public static final String KEY_STRUCTURE_CLASS = "structureClass"; //$NON-NLS-1$
    public static final String KEY_STYLE = "style"; //$NON-NLS-1$
    public static final String KEY_SUFFIX = "suffix"; //$NON-NLS-1$
    public static final String KEY_SUMMARIES = "summaries"; //$NON-NLS-1$
    public static final String KEY_TEXT = "text"; //$NON-NLS-1$
    public static final String KEY_THEME = "theme"; //$NON-NLS-1$
    /**
     * KEY_TITLE_WIDTH and KEY_WIDTH are the same string, width, so they are interchangeable as
     * keys.
     */
    public static final String KEY_TITLE_WIDTH = "width"; //$NON-NLS-1$
    public static final String KEY_TOPIC_ID = "topicId"; //$NON-NLS-1$
    public static final String KEY_USER_NAME = "userName"; //$NON-NLS-1$
    public static final String KEY_VISIBILITY = "visibility"; //$NON-NLS-1$
    public static final String KEY_WIDTH = "width"; //$NON-NLS-1$
    public static final String KEY_X = "x"; //$NON-NLS-1$
    public static final String KEY_Y = "y"; //$NON-NLS-1$

    /**
     * Fixed values stored under keys rather than key names themselves.
     */
    public static final String VAL_FOLDED = "folded"; //$NON-NLS-1$
    public static final String VAL_NONE = "none"; //$NON-NLS-1$
    public static final String VAL_VISIBLE = "visible"; //$NON-NLS-1$

    /**
     * Entry-path prefix including its trailing slash. ExtensionsSerializer copies only manifest
     * entries whose path starts with it.
     */
    public static final String PATH_RESOURCES = "resources/"; //$NON-NLS-1$

    /**
     * Each PROP_ name reuses the text of a matching KEY_ constant, except PROP_EXTENSIONS_REV,
     * which has no KEY_ counterpart.
     */
    public static final String PROP_WORKBOOKS = "workbooks"; //$NON-NLS-1$
    public static final String PROP_TITLE = "title"; //$NON-NLS-1$
    public static final String PROP_SHEETS = "sheets"; //$NON-NLS-1$
    public static final String PROP_REV = "rev"; //$NON-NLS-1$
    public static final String PROP_MODIFICATION_TIME = "modificationTime"; //$NON-NLS-1$
    public static final String PROP_EXTENSIONS_REV = "extensionsRev"; //$NON-NLS-1$
    public static final String PROP_CONTENT_PATH = "contentPath"; //$NON-NLS-1$
    public static final String PROP_PREVIEW_PATH = "previewPath"; //$NON-NLS-1$

    /**
     * Media type strings: a JSON API type carrying a version parameter, an object JSON type, and
     * PNG for preview images.
     */
    public static final String CONTENT_TYPE_FOR_JSON_API = "application/vnd.seawind.api+json; version=1"; //$NON-NLS-1$
    public static final String CONTENT_TYPE_FOR_SEAWIND_OBJECT = "application/vnd.seawind.object+json"; //$NON-NLS-1$
    public static final String CONTENT_TYPE_FOR_PREVIEW_IMAGE = "image/png"; //$NON-NLS-1$

    /**
     * A constants-only class; the throwing constructor also blocks instantiation through
     * reflection.
     */
    private Seawind() {
        throw new AssertionError();
    }

}
