/*
 * Holds the list of users one getUsers call returns; the constructor keeps the list reference it
 * is given.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.User;

import java.util.List;

public class GetUsersResponse {

    private final List<User> users;

    public GetUsersResponse(List<User> users) {
        this.users = users;
    }

    public List<User> getUsers() {
        return users;
    }
}
