package com.brivirix.hd3.domain.model.search;

/** Query dialects SearchSyntax can render. */
public enum SearchSyntaxQueryType {
    /** AQS query string for EWS FindItem. */
    EasFind
}
