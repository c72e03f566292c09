package me.ixsarix.jacra.model;

import java.util.Set;

import lombok.Data;

/**
 * The user's fields shared by the web model and the entity: name, password (hashed once stored)
 * and role names.
 */
@Data
public class User {

    private String name;
    private String password;
    private Set<String> roles;
}
