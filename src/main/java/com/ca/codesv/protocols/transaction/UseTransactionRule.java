/*
 * Describes a transaction rule made of a name, tags, virtual service names and an optional HTTPS
 * configuration builder. It can be created only through the nested RuleBuilder, since the
 * constructor is private. The builder collects values through chained calls, and build hands its
 * own references to a new rule, so the rule's getters return the builder's sets.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.sdk.transaction.TransactionRule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UseTransactionRule implements TransactionRule {

    private String transactionName;
    private Set<String> tags;
    private Set<String> virtualServiceNames;
    private HttpConnection.HttpsConfigurationBuilder httpsConfig;

    private UseTransactionRule() {
    }

    @Override
    public Set<String> getVirtualServiceNames() {
        return virtualServiceNames;
    }

    @Override
    public Set<String> getTags() {
        return tags;
    }

    @Override
    public String getTxnName() {
        return transactionName;
    }

    @Override
    public String getDslType() {
        return "CODESV_DSL";
    }

    public HttpConnection.HttpsConfigurationBuilder getHttpsConfig() {
        return httpsConfig;
    }

    public static class RuleBuilder {
        private Set<String> virtualServiceNames;
        private String transactionName;
        private Set<String> tags;
        private HttpConnection.HttpsConfigurationBuilder httpsConfig;


        public RuleBuilder() {
            this(null);
        }

        public RuleBuilder(String transactionName) {
            this.transactionName = transactionName;
            tags = new HashSet<>();
            virtualServiceNames = new HashSet<>();
        }

        public RuleBuilder forVirtualService(String... virtualServiceNames) {
            // A null array throws from Arrays.asList. Duplicate names collapse in the set, and
            // each call adds to the earlier names rather than replacing them.
            this.virtualServiceNames.addAll(Arrays.asList(virtualServiceNames));
            return this;
        }

        public RuleBuilder withTag(String... tagName) {
            tags.addAll(Arrays.asList(tagName));
            return this;
        }

        public RuleBuilder withHttps(HttpConnection.HttpsConfigurationBuilder httpsConfig) {
            this.httpsConfig = httpsConfig;
            return this;
        }

        public UseTransactionRule build() {
            UseTransactionRule rule = new UseTransactionRule();
            // An empty name set gets a single empty-string entry, so a built rule has at least one
            // virtual service name.
            if (virtualServiceNames.isEmpty()) {
                virtualServiceNames.add("");
            }
            // The sets are assigned, not copied, so later builder calls or a second build also
            // change rules that were already built.
            rule.virtualServiceNames = virtualServiceNames;
            rule.transactionName = transactionName;
            rule.tags = tags;
            rule.httpsConfig = httpsConfig;
            return rule;
        }
    }
}
