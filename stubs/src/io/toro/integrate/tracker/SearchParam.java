/*
 * Stand-in for the Integrate client library (not the real one): see stubs/README.md.
 */
package io.toro.integrate.tracker;

import java.time.Month;
import java.util.Date;

/**
 * What a tracker search asks for. Each setter of the {@link Builder} replaces that criterion.
 */
public class SearchParam {
    String query;
    String[] internalIds;
    String[] externalIds;
    String[] senderIds;
    String[] receiverIds;
    String[] stateNames;
    String[] documentTypeIds;
    String[] usernames;
    Month[] months;
    Integer[] years;
    Integer[] days;
    Date startDate;
    Date endDate;
    int page;
    int pageSize;

    private SearchParam() {
    }

    public static Builder builder() {
        return new Builder(new SearchParam());
    }

    public Builder toBuilder() {
        return new Builder(copy());
    }

    private SearchParam copy() {
        SearchParam copy = new SearchParam();
        copy.query = query;
        copy.internalIds = internalIds;
        copy.externalIds = externalIds;
        copy.senderIds = senderIds;
        copy.receiverIds = receiverIds;
        copy.stateNames = stateNames;
        copy.documentTypeIds = documentTypeIds;
        copy.usernames = usernames;
        copy.months = months;
        copy.years = years;
        copy.days = days;
        copy.startDate = startDate;
        copy.endDate = endDate;
        copy.page = page;
        copy.pageSize = pageSize;
        return copy;
    }

    public static class Builder {
        private final SearchParam param;

        private Builder(SearchParam param) {
            this.param = param;
        }

        public Builder query(String query) {
            param.query = query;
            return this;
        }

        public Builder internalIds(String... internalIds) {
            param.internalIds = internalIds;
            return this;
        }

        public Builder externalIds(String... externalIds) {
            param.externalIds = externalIds;
            return this;
        }

        public Builder senderIds(String... senderIds) {
            param.senderIds = senderIds;
            return this;
        }

        public Builder receiverIds(String... receiverIds) {
            param.receiverIds = receiverIds;
            return this;
        }

        public Builder stateNames(String... stateNames) {
            param.stateNames = stateNames;
            return this;
        }

        public Builder documentTypeIds(String... documentTypeIds) {
            param.documentTypeIds = documentTypeIds;
            return this;
        }

        public Builder usernames(String... usernames) {
            param.usernames = usernames;
            return this;
        }

        public Builder months(Month... months) {
            param.months = months;
            return this;
        }

        public Builder years(Integer... years) {
            param.years = years;
            return this;
        }

        public Builder days(Integer... days) {
            param.days = days;
            return this;
        }

        public Builder startDate(Date startDate) {
            param.startDate = startDate;
            return this;
        }

        public Builder endDate(Date endDate) {
            param.endDate = endDate;
            return this;
        }

        public Builder page(int page) {
            param.page = page;
            return this;
        }

        public Builder pageSize(int pageSize) {
            param.pageSize = pageSize;
            return this;
        }

        public SearchParam build() {
            return param.copy();
        }
    }
}
