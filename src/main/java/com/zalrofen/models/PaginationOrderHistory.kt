package com.zalrofen.models

class PaginationOrderHistory {
    var count: Int = 0
    /** null on the last page */
    var next: String? = null
    var previous: String? = null
    var results: List<OrderHistory> = arrayListOf()
}
