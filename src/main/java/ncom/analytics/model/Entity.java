/*
 * Base for records stored through the content provider, holding the shared _id, title, created and
 * updated columns. Subclasses set CONTENT_URI in their constructors and extend updateAttributes
 * for their own columns. Setters change a field and also the attributes map, which save sends to
 * the provider. After a row is read from a cursor or inserted, isNewRecord is false, so the next
 * save becomes an update by _id. delete also targets CONTENT_URI, so it relies on a subclass
 * having set that field.
 */
package ncom.analytics.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import ncom.analytics.component.StatsMiner;
import ncom.analytics.helper.DateTimeHelper;

public abstract class Entity implements BaseColumns
{
    public static final String TITLE = "title";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String ID = "_id";

    protected Context context;
    protected ContentValues attributes;

    /**
     * The URI of this entity's own table, set by each subclass constructor.
     */
    public Uri CONTENT_URI = null;

    protected int id = 0;
    protected String title = null;
    protected long created = 0;
    protected long updated = 0;

    /**
     * Stays true until a row is loaded from a cursor or inserted by save. It decides between
     * insert and update in save.
     */
    protected boolean isNewRecord = true;

    public Entity()
    {
        this.context = StatsMiner.getAppContext();
        this.attributes = new ContentValues();
    }

    /**
     * updateAttributes is overridable; the subclasses shown call it from their own constructors
     * instead.
     */
    public Entity(Cursor cursor)
    {
        this.attributes = new ContentValues();
        this.context = StatsMiner.getAppContext();

        updateAttributes(cursor);
    }

    public int getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public long getCreated() {
        return this.created;
    }

    public String getCreated(boolean formatted)
    {
        if (formatted) {
            // In the current year this gives hour, minute, day and month name; in any other year
            // it gives the full numeric date with the year.
            return DateTimeHelper.formatTime(this.getCreated(), "yyyy").equals(
                DateTimeHelper.formatTime(DateTimeHelper.getNowTime(), "yyyy")
            ) ? DateTimeHelper.formatTime(this.getCreated(), "HH:mm, dd MMM") : DateTimeHelper.formatTime(this.getCreated(), "HH:mm, dd.MM.yyyy");
        }

        return "" + this.getCreated();
    }

    public long getUpdated() {
        return this.updated;
    }

    public String getUpdated(boolean formatted)
    {
        // Today: time only; this year: day and month; otherwise year and month
        if (formatted) {
            return DateTimeHelper.formatTime(this.getUpdated(), "yyyyddMMM").equals(
                DateTimeHelper.formatTime(DateTimeHelper.getNowTime(), "yyyyddMMM")
            ) ? DateTimeHelper.formatTime(this.getUpdated(), "HH:mm")
            : DateTimeHelper.formatTime(this.getUpdated(), "yyyy").equals(
                DateTimeHelper.formatTime(DateTimeHelper.getNowTime(), "yyyy")
            ) ? DateTimeHelper.formatTime(this.getUpdated(), "dd MMM")
            : DateTimeHelper.formatTime(this.getUpdated(), "yyyy, MMM");
        }
        // Unformatted, the raw epoch millis are returned as a decimal string.
        return "" + this.getUpdated();
    }

    public Entity setTitle(String value)
    {
        this.title = value;
        this.attributes.put(TITLE, value);

        return this;
    }

    /**
     * Writes to this entity's own table, CONTENT_URI.
     */
    public boolean save()
    {
        Uri uri = null;
        boolean status = true;
        long time = DateTimeHelper.getNowTime();
        // updated is stamped on every save; created is added only on insert.
        this.attributes.put(Entity.UPDATED, time);
        if (this.isNewRecord) {
            this.attributes.put(Entity.CREATED, time);
            uri = context.getContentResolver().insert(CONTENT_URI, this.attributes);
            status = (uri != null);
            if (status) {
                // The new id is parsed from the returned row URI; it and the flag change only when
                // the insert succeeded.
                this.id = (int) ContentUris.parseId(uri);
                this.isNewRecord = false;
            }
        }
        else {
            // Returns false when no row with this id was updated.
            status = (context.getContentResolver().update(CONTENT_URI, this.attributes, Entity.ID + " = "+this.id, null) > 0);
        }

        return status;
    }

    public boolean delete()
    {
        boolean status = false;

        // An id of 0 means the row was never stored, so the provider is not called and the result
        // is false; a successful delete leaves id and isNewRecord unchanged.
        if (this.getId() != 0) {
            int deleted = context.getContentResolver().delete(CONTENT_URI, Entity.ID + " = " + this.getId(), null);
            if (deleted > 0) {
                status = true;
            }
        }

        return status;
    }

    /**
     * The cursor must be positioned on a row. Clearing isNewRecord makes the next save an update.
     */
    protected void updateAttributes(Cursor cursor)
    {
        int titleInd = cursor.getColumnIndex(Entity.TITLE);
        int idInd = cursor.getColumnIndex(Entity.ID);

        int createdInd = cursor.getColumnIndex(Entity.CREATED);
        int updatedInd = cursor.getColumnIndex(Entity.UPDATED);

        this.id = cursor.getInt(idInd);
        this.title = cursor.getString(titleInd);

        this.created = cursor.getLong(createdInd);
        this.updated = cursor.getLong(updatedInd);

        this.isNewRecord = false;
    }

}
