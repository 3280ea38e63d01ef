/*
 * Holds one row of the lists table in memory: its database id, title, integer theme and the titles
 * of four quadrants. Instances are made only through the nested Builder, which takes title and
 * theme up front and the rest through chained setters. After that, every field can be changed
 * through setters, and the repository relies on this to write the generated row id back onto the
 * object.
 */
package com.lanvovik.ike.cache;

public class ListInfo {
    /**
     * Stays 0 until setId is called; the repository sets it to the new row id after an insert, or
     * to -1 if SQLite ignored the row.
     */
    private long id;
    private String title;
    private String quadrantUlTitle;
    private String quadrantUrTitle;
    private String quadrantLlTitle;
    private String quadrantLrTitle;
    private int theme;

    /**
     * Copies each field from the builder, so later changes to the builder don't reach this
     * instance; quadrant titles that were never set stay null.
     */
    private ListInfo(Builder b) {
        this.id = b.id;
        this.title = b.title;
        this.theme = b.theme;
        this.quadrantUlTitle = b.quadrantUlTitle;
        this.quadrantUrTitle = b.quadrantUrTitle;
        this.quadrantLlTitle = b.quadrantLlTitle;
        this.quadrantLrTitle = b.quadrantLrTitle;
    }

    public long getId() {
        return id;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setQuadrantLlTitle(String quadrantLlTitle) {
        this.quadrantLlTitle = quadrantLlTitle;
    }

    public int getTheme() {
        return theme;
    }

    public void setQuadrantLrTitle(String quadrantLrTitle) {
        this.quadrantLrTitle = quadrantLrTitle;
    }

    public String getQuadrantLlTitle() {
        return quadrantLlTitle;
    }

    public void setQuadrantUlTitle(String quadrantUlTitle) {
        this.quadrantUlTitle = quadrantUlTitle;
    }

    public String getQuadrantLrTitle() {
        return quadrantLrTitle;
    }

    public void setQuadrantUrTitle(String quadrantUrTitle) {
        this.quadrantUrTitle = quadrantUrTitle;
    }

    public String getQuadrantUlTitle() {
        return quadrantUlTitle;
    }

    public String getQuadrantUrTitle() {
        return quadrantUrTitle;
    }

    public static class Builder {
        private long id;
        private String title;
        private String quadrantUlTitle;
        private String quadrantUrTitle;
        private String quadrantLlTitle;
        private String quadrantLrTitle;
        private int theme;

        /**
         * Title and theme are the only required values; id defaults to 0 and the quadrant titles
         * to null.
         */
        public Builder(String title, int theme) {
            this.theme = theme;
            this.title = title;
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setQuadrantUlTitle(String quadrantUlTitle) {
            this.quadrantUlTitle = quadrantUlTitle;
            return this;
        }

        /**
         * Performs no checks, so a null title or any theme number passes straight through to the
         * stored row.
         */
        public ListInfo build() {
            return new ListInfo(this);
        }

        public Builder setQuadrantUrTitle(String quadrantUrTitle) {
            this.quadrantUrTitle = quadrantUrTitle;
            return this;
        }

        public Builder setQuadrantLlTitle(String quadrantLlTitle) {
            this.quadrantLlTitle = quadrantLlTitle;
            return this;
        }

        public Builder setQuadrantLrTitle(String quadrantLrTitle) {
            this.quadrantLrTitle = quadrantLrTitle;
            return this;
        }
    }
}
