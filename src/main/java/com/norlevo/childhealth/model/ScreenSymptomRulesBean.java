/*
 * Describes one questionnaire item: the key it reports, its question, how it is answered, who sees
 * it, an optional hint, the conditions that show it and, for two-choice items, its options. Items
 * link to each other through Rules: each condition names another item's field and the value it
 * must hold, and optionally the item to place this one after. All fields are read-only except the
 * tip title, and both lists start empty. Callers can loop over them without null checks unless
 * filling the object replaced them.
 */
package com.norlevo.childhealth.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One symptom rule of the screening questionnaire. A new bean has empty, non-null lists, so an
 * empty bean returned for a missing key can still be asked for its rules and field params.
 */
public class ScreenSymptomRulesBean {

    /**
     * The symptom key sent in the report.
     */
    private String field;
    /**
     * The question shown.
     */
    private String name;
    /**
     * 1 yes/no check, 2 choice of two fieldParams, 3 number input.
     */
    private int type;
    /**
     * 1 family only, 2 doctor only, anything else both.
     */
    private int userType;
    /**
     * Null when the item has no hint; no default instance is created.
     */
    private Tips tips;
    /**
     * Conditions that show this item; empty means it is shown from the start.
     */
    private List<Rules> rules = new ArrayList<>();
    /**
     * Options of a type 2 item; empty on a new bean and for the other types.
     */
    private List<FieldParams> fieldParams = new ArrayList<>();

    public ScreenSymptomRulesBean() {
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getUserType() {
        return userType;
    }

    public Tips getTips() {
        return tips;
    }

    public List<Rules> getRules() {
        return rules;
    }

    public List<FieldParams> getFieldParams() {
        return fieldParams;
    }

    /**
     * The hint under a question; type 1 plays the three-concave-sign video.
     */
    public static class Tips {

        private String title;
        private int type;

        /**
         * A no-arg constructor, so a Tips can be created empty and given a title afterwards.
         */
        public Tips() {
        }

        public String getTitle() {
            return title;
        }

        /**
         * The only setter in the bean, so the hint text can be replaced locally.
         */
        public void setTitle(String title) {
            this.title = title;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * One option of a two-choice rule; value holds an integer as text.
     */
    public static class FieldParams {

        private String label;
        /**
         * Kept as text; a caller must parse it to get the integer.
         */
        private String value;

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A condition: the item shows while the item of field has value ("1" or "0"). superField,
     * when set, is the item it is placed after.
     */
    public static class Rules {

        /**
         * Names another item's field, not this item's own.
         */
        private String field;
        private String value;
        /**
         * Null when the condition only decides whether the item is shown and not where.
         */
        private String superField;

        public String getField() {
            return field;
        }

        public String getValue() {
            return value;
        }

        public String getSuperField() {
            return superField;
        }
    }
}
