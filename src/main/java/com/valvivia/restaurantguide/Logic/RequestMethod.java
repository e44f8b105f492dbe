/*
 * HTTP verbs that RestClient.Execute handles, one branch per constant.
 */
package com.valvivia.restaurantguide.Logic;

public enum RequestMethod {
    GET,
    POST,
    DELETE,
    PUT
}
