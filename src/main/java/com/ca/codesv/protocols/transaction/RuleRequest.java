package com.ca.codesv.protocols.transaction;

import java.util.Set;

/**
 * Body of the request that asks the remote repository for transactions. It is serialized by
 * Jackson, so the getters name the JSON fields.
 */
public class RuleRequest {

    private Set<String> projectNames;
    private Set<String> tags;
    private String transactionName;
    private Set<String> virtualServiceNames;
    private String dslType;

    /**
     * Gets the names of the projects to search.
     *
     * @return project names
     */
    public Set<String> getProjectNames() {
        return projectNames;
    }

    public void setProjectNames(Set<String> projectNames) {
        this.projectNames = projectNames;
    }

    /**
     * Gets the tags every returned transaction must have.
     *
     * @return tags
     */
    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    /**
     * Gets the name of the wanted transaction; null asks for all of them.
     *
     * @return transaction name
     */
    public String getTransactionName() {
        return transactionName;
    }

    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }

    /**
     * Gets the names of the virtual services to search.
     *
     * @return virtual service names
     */
    public Set<String> getVirtualServiceNames() {
        return virtualServiceNames;
    }

    public void setVirtualServiceNames(Set<String> virtualServiceNames) {
        this.virtualServiceNames = virtualServiceNames;
    }

    /**
     * Gets the kind of DSL the transactions are wanted in.
     *
     * @return DSL type
     */
    public String getDslType() {
        return dslType;
    }

    public void setDslType(String dslType) {
        this.dslType = dslType;
    }
}
