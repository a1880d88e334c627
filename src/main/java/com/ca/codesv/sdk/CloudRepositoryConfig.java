/*
 * Holds the settings for a repository of type "CLOUD": a URI, user name, password and list of
 * project names. The constructor is private, so instances come from ConfigBuilder, whose with
 * methods may be called in any order before build.
 */
package com.ca.codesv.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudRepositoryConfig implements RepositoryConfig {

    private static final String TYPE = "CLOUD";

    public String getUri() {
        return uri;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public List<String> getProjects() {
        return projects;
    }

    private String uri;
    private String username;
    private String password;
    private List<String> projects;

    private CloudRepositoryConfig(String uri, String username, String password, List<String> projects) {
        this.uri = uri;
        this.username = username;
        this.password = password;
        this.projects = projects;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public static class ConfigBuilder {
        public CloudRepositoryConfig build() {
            // The builder's project list is passed by reference, so projects added to the builder
            // after build also appear in configs it has already built.
            return new CloudRepositoryConfig(uri, username, password, projects);
        }

        private String uri;
        private String username;
        private String password;
        private List<String> projects;

        public ConfigBuilder() {
            this.projects = new ArrayList<>();
        }

        public ConfigBuilder withUri(String uri) {
            this.uri = uri;
            return this;
        }

        public ConfigBuilder withUsername(String username) {
            this.username = username;
            return this;
        }

        public ConfigBuilder withPassword(String password) {
            this.password = password;
            return this;
        }

        public ConfigBuilder withProjects(String... projects) {
            // A null array is ignored; repeated calls append in order and keep duplicates.
            if (projects != null) {
                this.projects.addAll(Arrays.asList(projects));
            }
            return this;
        }
    }
}
