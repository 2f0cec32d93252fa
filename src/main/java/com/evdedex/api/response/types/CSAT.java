package com.evdedex.api.response.types;

import org.json.JSONObject;

/**
 * The customer-satisfaction survey state of a conversation, read from the conversation's JSON:
 * "csatRate" holds the consumer's rating once the survey was answered.
 */
public class CSAT {

    public static final String CSAT_RATE = "csatRate";

    /** the consumer's rating, or -1 when the survey was not answered */
    public int csatRate;

    public CSAT(JSONObject jsonObject) {
        // -1 when "csatRate" is missing or not a number. A rating of 0 still counts as answered.
        csatRate = jsonObject.optInt(CSAT_RATE, -1);
    }

    /**
     * @return SHOWN when the consumer already answered the survey, NOT_SHOWN otherwise
     */
    public CSAT_SHOW_STATUS isShowedCsat() {
        // Never returns NO_VALUE or NO_NEED_TO_SHOW; those come only from stored values.
        return csatRate > -1 ? CSAT_SHOW_STATUS.SHOWN : CSAT_SHOW_STATUS.NOT_SHOWN;
    }

    /**
     * Whether the survey is still to be shown for a conversation; the value is what the database
     * stores ("showed_csat").
     */
    public enum CSAT_SHOW_STATUS {
        /**
         * These numbers are stored, so changing one misreads rows already written.
         */
        NO_VALUE(-1),
        NOT_SHOWN(0),
        SHOWN(1),
        NO_NEED_TO_SHOW(2);

        private final int mCsatValue;

        CSAT_SHOW_STATUS(int csatValue) {
            mCsatValue = csatValue;
        }

        public int getCsatValue() {
            return mCsatValue;
        }

        /**
         * @return the status stored as the given value, or NO_VALUE for an unknown one
         */
        public static CSAT_SHOW_STATUS getShownCsatForValue(int value) {
            for (CSAT_SHOW_STATUS status : values()) {
                if (status.mCsatValue == value) {
                    return status;
                }
            }
            // Any unknown number, e.g. 7, is read as NO_VALUE.
            return NO_VALUE;
        }
    }
}
