package com.welrovan.smart.android.dytheme.db

/** The master a server listing is filtered by. */
enum class QueryType {
    /**
     * No table created in this database stores this type.
     */
    TAG, CATEGORY, COLOR
}
