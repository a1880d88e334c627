/*
 * Fetches recorded transactions from a remote repository over HTTP and either returns them as
 * Transaction objects or runs them at once. Both paths build a RuleRequest for one project, POST
 * it as JSON with basic credentials to the transactions endpoint, parse the body as a JSON array
 * and hand each element's JSON text, as a DSL, to InvokerFactory together with the rule's HTTPS
 * configuration. The static path takes uri, credentials and project list from a
 * CloudRepositoryConfig; the instance path uses the fields set by the four-argument constructor.
 * Rules must be UseTransactionRule instances, because both paths cast to it.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud transaction repository stores info about various transactions
 * that could be used and fetches them from cloud repository
 */
public class CloudTxnRepository extends TxnRepository {

    private static final Logger logger = LoggerFactory.getLogger(CloudTxnRepository.class);
    /**
     * Appended to the uri with no separator, so the uri must end with a slash: a base of host/
     * gives host/api/v1/transactions.
     */
    private static final String API_ENDPOINT = "api/v1/transactions";
    private String uri, username, password, projectName;

    /**
     * Leaves uri, credentials and projectName null; only the four-argument constructor sets what
     * invokeTransactions and the instance fetch read.
     */
    public CloudTxnRepository(String virtualServiceName) {
        super(virtualServiceName);
    }

    public CloudTxnRepository(String projectName, String uri, String username, String password) {
        // The name stays empty, which does not matter here because checkVirtualServiceName is
        // overridden to accept every name.
        super("");
        this.uri = uri;
        this.username = username;
        this.password = password;
        this.projectName = projectName;
    }

    /**
     * Get list of transaction matching given rule from cloud repository
     *
     * @param config Cloud repository configuration
     * @param rule   Rule used to find transaction
     * @return List of matching transactions
     */
    public static List<Transaction> getRepositoryTransactions(CloudRepositoryConfig config, TransactionRule rule) {
        List<Transaction> transactions = new ArrayList<Transaction>();
        //get unescaped json result from cloud repository
        try {
            // One POST per configured project; transactions from all projects are appended in
            // project order.
            for (String projectName : config.getProjects()) {
                RuleRequest ruleRequest = createRuleRequest(rule, projectName);

                String unescaped = getTransactionsFromRepo(config, ruleRequest);
                // The body must be a JSON array, or a JSONException aborts the whole lookup. The
                // JSON text of each element (a JSONObject, not toList's Map) becomes the DSL of one
                // transaction.
                JSONArray array = new JSONArray(unescaped);
                for (Object object : array) {
                    // The cast throws ClassCastException for any rule that is not a
                    // UseTransactionRule.
                    transactions.add(new CloudRepoTransaction(object.toString(), ((UseTransactionRule) rule).getHttpsConfig()));
                }
            }
        } catch (JSONException e) {
            logger.error("Problem with parsing transactions from the cloud repository {}", e);
            throw new TransactionException("Problem with parsing transactions from the cloud repository", e);
        }
        return transactions;
    }

    @Override
    public boolean checkVirtualServiceName(String virtualServiceName) {
        // Filtering by virtual service is left to the server through the request, so
        // TxnRepoStore.applyUseTransactionRule calls invokeTransactions once for each name in the
        // rule, each time with the whole rule.
        return true;
    }

    /**
     * Used to execute set of transactions specified by rule
     *
     * @param rule Rule used for transactions filtering
     */
    @Override
    public void invokeTransactions(TransactionRule rule) {
        //get unescaped json result from cloud repository
        String unescaped;
        try {
            // Queries only the single project this instance was built for.
            RuleRequest ruleRequest = createRuleRequest(rule, projectName);

            unescaped = getTransactionsFromRepo(ruleRequest);
            JSONArray array = new JSONArray(unescaped);
            for (Object object : array) {
                InvokerFactory.getInstance().invokeWithHttps(object.toString(), ((UseTransactionRule) rule).getHttpsConfig());
            }
        } catch (JSONException e) {
            logger.error("Problem with parsing transactions from the cloud repository {}", e);
            throw new TransactionException("Problem with parsing transactions from the cloud repository", e);
        }
    }

    /**
     * Used to invoke initialization transaction for http session
     *
     * @param className class name
     * @param method    method name
     * @param url       url path of initialization request
     */
    @Override
    public void invokeDefaultInitTransaction(String className, String method, String url) {
        // Delegates straight to the invoker; no repository lookup takes place.
        InvokerFactory.getInstance().invokeDefault(className, method, url);
    }

    /**
     * Fetches transactions in json format from cloud repository via HTTP
     *
     * @param config      Cloud repository configuration
     * @param ruleRequest Rule request to be send to CloudCodeSV
     * @return raw string representation of fetched json
     */
    private static String getTransactionsFromRepo(CloudRepositoryConfig config, RuleRequest ruleRequest) {
        // A fresh client per call, closed in finally; a failing close is only logged so it cannot
        // replace the returned body or the thrown exception.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            HttpPost httpPost = new HttpPost(config.getUri() + API_ENDPOINT);

            ObjectMapper mapper = new ObjectMapper();
            httpPost.setEntity(new StringEntity(mapper.writeValueAsString(ruleRequest)));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            final UsernamePasswordCredentials creds = new UsernamePasswordCredentials(config.getUsername(),
                    config.getPassword());
            // BasicScheme.authenticate yields an Authorization header, so the credentials are sent
            // with the first request rather than after a challenge.
            httpPost.addHeader(new BasicScheme().authenticate(creds, httpPost, null));

            // The status code is not read, so any body, including an error page, goes to the JSON
            // parser, where a non-array body raises JSONException.
            CloseableHttpResponse response = httpClient.execute(httpPost);
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));

            StringBuffer result = new StringBuffer();
            String line = "";
            // readLine drops line terminators, so lines are joined with nothing between them; JSON
            // stays valid because raw newlines may only sit between tokens.
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } catch (IOException e) {
            logger.error("Problem with getting transactions from the cloud repository {}", e);
            // Both I/O and credential failures surface as TransactionException.
            throw new TransactionException("Problem with getting transactions from the cloud repository", e);
        } catch (AuthenticationException e) {
            logger.error("Problem with getting transactions from the cloud repository {}", e);
            throw new TransactionException("Problem with getting transactions from the cloud repository", e);
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                logger.error("Problem with closing HTTP client ", e);
            }
        }
    }


    /**
     * Same request as the static variant, but uri and credentials come from this instance's
     * fields.
     */
    private String getTransactionsFromRepo(RuleRequest ruleRequest) {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            HttpPost httpPost = new HttpPost(uri + API_ENDPOINT);

            ObjectMapper mapper = new ObjectMapper();
            httpPost.setEntity(new StringEntity(mapper.writeValueAsString(ruleRequest)));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            final UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
            httpPost.addHeader(new BasicScheme().authenticate(creds, httpPost, null));

            CloseableHttpResponse response = httpClient.execute(httpPost);
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));

            StringBuffer result = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } catch (IOException e) {
            logger.error("Problem with getting transactions from the cloud repository {}", e);
            throw new TransactionException("Problem with getting transactions from the cloud repository", e);
        } catch (AuthenticationException e) {
            logger.error("Problem with getting transactions from the cloud repository {}", e);
            throw new TransactionException("Problem with getting transactions from the cloud repository", e);
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                logger.error("Problem with closing HTTP client ", e);
            }
        }
    }

    public String getUri() {
        return uri;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * The project set holds exactly one name; tags, transaction name, virtual service names and
     * DSL type are copied unchanged from the rule, so a null transaction name is serialized as
     * given.
     */
    private static RuleRequest createRuleRequest(TransactionRule rule, String projectName) {
        RuleRequest ruleRequest = new RuleRequest();
        Set<String> projectNames = new HashSet<String>();
        projectNames.add(projectName);
        ruleRequest.setProjectNames(projectNames);
        ruleRequest.setTags(rule.getTags());
        ruleRequest.setTransactionName(rule.getTxnName());
        ruleRequest.setVirtualServiceNames(rule.getVirtualServiceNames());
        ruleRequest.setDslType(rule.getDslType());
        return ruleRequest;
    }
}
