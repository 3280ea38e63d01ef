/*
 * Holds one place-based reminder: a place's id, name, address, phone, coordinates, an update stamp
 * and an integer type code. Instances come from LocationReminderBuilder, whose build passes the
 * builder itself to the private constructor, which copies every field except enabled. The
 * ReminderType enum converts between the arriving and leaving constants and the integer codes kept
 * in the type field and in the place_reminder_type column that TaskDatabaseHelper writes. sort
 * orders a list in place by that code, then by name.
 */
package com.lanvovik.ike.data.stats;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationReminder {

    /**
     * Arriving maps to 0 and leaving to 1, and these are the codes the database column holds, so
     * changing them would make stored rows read as the other type.
     */
    public static enum ReminderType {

        PLACE_REMINDER_TYPE_ARRIVING(0),
        PLACE_REMINDER_TYPE_LEAVING(1);

        private int value;

        ReminderType(int value) {
            this.value = value;
        }

        /**
         * The database migration uses this to write the arriving code into place_reminder_type.
         */
        public static int toValue(ReminderType type) {
            switch (type) {
                case PLACE_REMINDER_TYPE_ARRIVING:
                    return PLACE_REMINDER_TYPE_ARRIVING.value;
                case PLACE_REMINDER_TYPE_LEAVING:
                    return PLACE_REMINDER_TYPE_LEAVING.value;
                default:
                    return -1;
            }
        }

        /**
         * Any code other than 0 or 1 comes back as arriving rather than failing, so fromValue(7)
         * gives PLACE_REMINDER_TYPE_ARRIVING.
         */
        public static ReminderType fromValue(int value) {
            switch (value) {
                case 0: return ReminderType.PLACE_REMINDER_TYPE_ARRIVING;
                case 1: return ReminderType.PLACE_REMINDER_TYPE_LEAVING;
                default: return ReminderType.PLACE_REMINDER_TYPE_ARRIVING;
            }
        }
    }

    public static class LocationReminderBuilder {
        /**
         * Stays -1 unless withId is called, so a reminder built without an id carries -1.
         */
        private long id = -1;
        private String placeId;
        private String name;
        private String address;
        private String phone;
        private double lat;
        private double lon;
        private long updated;
        /**
         * Holds the integer code in the form toValue produces, not the enum constant itself.
         */
        private int type;

        public LocationReminderBuilder(String placeId, String name, String address, String phone,
                                       double lat, double lon, long updated, int type) {
            this.placeId = placeId;
            this.name = name;
            this.address = address;
            this.phone = phone;
            this.lat = lat;
            this.lon = lon;
            this.updated = updated;
            this.type = type;
        }

        public LocationReminderBuilder withId(long id) {
            this.id = id;
            return this;
        }

        public LocationReminder build() {
            return new LocationReminder(this);
        }
    }

    private long id;
    private String placeId;
    private String name;
    private String address;
    private String phone;
    private double lat;
    private double lon;
    private long updated;
    private int type;
    /**
     * The builder path never sets this, so every new instance starts false until setEnabled is
     * called.
     */
    private boolean enabled;

    private LocationReminder(LocationReminderBuilder builder) {
        this.id = builder.id;
        this.placeId = builder.placeId;
        this.name = builder.name;
        this.address = builder.address;
        this.phone = builder.phone;
        this.lat = builder.lat;
        this.lon = builder.lon;
        this.updated = builder.updated;
        this.type = builder.type;
    }

    /**
     * Sorts the caller's list in place. Lower type codes come first, so arriving (0) reminders
     * precede leaving (1) ones. Ties fall back to String.compareTo on name, which is
     * case-sensitive and needs both names to be non-null.
     */
    public static void sort(List<LocationReminder> reminders) {
        Collections.sort(reminders, new Comparator<LocationReminder>() {
            @Override
            public int compare(LocationReminder lhs, LocationReminder rhs) {
                int c;
                c = Integer.compare(lhs.getType(), rhs.getType());
                if (c != 0) return c;
                c = lhs.getName().compareTo(rhs.getName());
                return c;
            }
        });
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getId() {
        return id;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getAddress() {
        return address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public int getType() {
        return type;
    }

    public long getUpdated() {
        return updated;
    }
}
