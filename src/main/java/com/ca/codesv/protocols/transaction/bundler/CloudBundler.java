/*
 * Uploads one request/response pair as JSON to a cloud transaction repository over HTTP. Upload
 * runs only when the cloud.repo.upload system property is true or the shared TxnRepoStore enables
 * it. sendRrPair then picks a repository with findRepository, builds the upload URL from it, and
 * posts the body from createRrPair with basic credentials from that repository. TxnRepoStore
 * supplies the virtual service name, the project selection and the test class name. Transport and
 * authentication failures are logged, not thrown, while a missing repository raises
 * TransactionException.
 */
package com.ca.codesv.protocols.transaction.bundler;

import com.ca.codesv.protocols.transaction.CloudTxnRepository;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;
import com.ca.codesv.sdk.transaction.Repository;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudBundler {
    private static Logger logger = LoggerFactory.getLogger(CloudBundler.class);
    /**
     * Read once at construction, so later changes to the property do not affect this instance.
     */
    private Boolean active;
    private RawRequest request;

    public CloudBundler(RawRequest request) {
        active = Boolean.parseBoolean(System.getProperty("cloud.repo.upload", "false"));
        this.request = request;
    }

    public void sendRrPair(RawResponse rawResponse){
        if(active || TxnRepoStore.getInstance().isEnableUpload()){
            // This runs before the client is created, so a TransactionException for a missing
            // repository escapes this method with nothing yet opened.
            CloudTxnRepository repository = findRepository();
            CloseableHttpResponse response = null;
            CloseableHttpClient client = HttpClients.createDefault();
            try{
                HttpPost httpPost = new HttpPost(buildCloudRepoUri(repository));
                // The virtual service name comes from the shared store, not from the request.
                String vsName = TxnRepoStore.getInstance().getVirtualServiceToUpload();
                // Without a virtual service name the POST is never executed, though the client is
                // still created and then closed in finally.
                if (vsName == null || vsName.isEmpty()) {
                    logger.warn("No virtual service name provided for upload of RR pairs. Upload aborted!");
                    logger.warn("You need to use CloudVirtualService annotation on test class if you want to upload RR pairs!");
                } else {
                    // The body is encoded as UTF-8 regardless of the platform charset.
                    httpPost.setEntity(new StringEntity(createRrPair(rawResponse, repository.getProjectName(), vsName), StandardCharsets.UTF_8));
                    httpPost.setHeader("Accept", "application/json");
                    httpPost.setHeader("Content-type", "application/json");
                    UsernamePasswordCredentials creds = new UsernamePasswordCredentials(repository.getUsername(), repository.getPassword());
                    // BasicScheme builds the Authorization header directly from the repository's
                    // username and password, so it is sent with the first request.
                    httpPost.addHeader(new BasicScheme().authenticate(creds, httpPost, null));
                    response = client.execute(httpPost);
                    int statusCode = response.getStatusLine().getStatusCode();
                    String responseBody = EntityUtils.toString(response.getEntity());
                    // Only 201 Created counts as success; any other status, including 200, is
                    // logged as a warning along with the response body.
                    if (statusCode != HttpStatus.SC_CREATED) {
                        logger.warn("Problem with uploading RR pairs to cloud repository: " + responseBody);
                    } else {
                        logger.info("Successfully uploaded RR pair: {}", responseBody);
                    }
                }
            }
            catch(UnsupportedEncodingException e){
                logger.warn("There was a problem with uploading RR pairs:", e);
            } catch (ClientProtocolException e) {
                logger.warn("There was a problem with uploading RR pairs:", e);
            } catch (IOException e) {
                logger.warn("There was a problem with uploading RR pairs:", e);
            } catch (AuthenticationException e) {
                logger.warn("There was a problem with uploading RR pairs:", e);
            }
            finally {
                try {
                    // The response exists only if execute returned, hence the null check; close
                    // failures are logged rather than thrown.
                    if (null != response) {
                        response.close();
                    }
                    client.close();
                } catch (IOException e) {
                    logger.warn("There was a problem when closing HTTP client:", e);
                }
            }
        }
    }

    private String createRrPair(RawResponse rawResponse, String projectName, String vsName){
            // new String decodes the request and response bodies with the platform default
            // charset, and the single response goes into a one-element responses array.
            return new JSONObject().put("vsName", vsName)
                               .put("projectName", projectName)
                               .put("testClassName",TxnRepoStore.getInstance().getTestClassName())
                               .put("responses", new JSONArray().put(new String(rawResponse.getRawBody().getBody())))
                               .put("request", new String(request.getRawBody().getBody())).toString();
    }

    /**
     * Returns the first cloud repository whose project name equals the project to upload, or the
     * first cloud repository when no project to upload is named (upload enabled by the
     * cloud.repo.upload property). Non-cloud repositories are skipped, and no match throws.
     */
    private CloudTxnRepository findRepository(){
        TxnRepoStore store = TxnRepoStore.getInstance();
        CloudTxnRepository repository= null;
        for (Repository tempRepository : store.getProjects()) {
            if (tempRepository instanceof CloudTxnRepository) {
                repository = (CloudTxnRepository) tempRepository;
                if (store.getProjectToUpload() == null || repository.getProjectName().equals(store.getProjectToUpload())) {
                    return repository;
                }
            }
        }
        logger.warn("Unable to upload RR pairs because specified repository is not cloud repository definition or not included in TransactionCloudRepository annotation");
        throw new TransactionException("Unable to upload RR pairs because there is no cloud repository definition");
    }

    private String buildCloudRepoUri(CloudTxnRepository repository) {
        StringBuffer buffer = new StringBuffer();
        // Adds a slash only when the base lacks one, so a base ending in /repo or in /repo/ both
        // become /repo/api/v1/rr-pairs/upload.
        if (repository.getUri().endsWith("/")) {
            buffer.append(repository.getUri());
        } else {
            buffer.append(repository.getUri()).append("/");
        }
        buffer.append("api/v1/rr-pairs/upload");
        return buffer.toString();
    }
}
