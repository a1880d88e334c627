package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Arrays;

/**
 * Data Object that represents any server requests.
 * very generic and represents main parameters used to match / adapt mocking
 */
public class Request {
    private String operation;
    private ListMultimap<String, String> arguments;
    private ListMultimap<String, String> attributes;
    private ListMultimap<String, String> meta;
    // Soft match groups mapping
    private ListMultimap<String, String> template;
    // Raw body
    private byte[] body;

    /**
     * All four multimaps start empty, and their setters replace null with an empty multimap, so
     * those getters never return null. body stays null until setBody is called.
     */
    public Request() {
        this.arguments = ArrayListMultimap.create();
        this.attributes = ArrayListMultimap.create();
        this.meta = ArrayListMultimap.create();
        this.template = ArrayListMultimap.create();
    }

    /**
     * Operation to be invoked - for example:
     * <ul>
     *     <li>HTTP:GET /baeldung/{user} </li>
     *     <li>MQ:trnDemo:encrypt</li>
     * </ul>
     * @return operation name
     */
    public String getOperation()
    {
        return operation;
    }

    public void setOperation(String operation)
    {
        this.operation = operation;
    }

    /**
     * Parameters do not have to be defined in the same format. (GET /users => path = '/users')
     * But they have to be defined in the same order: (GET /users?name=John&lastname=Doe => {name -> John,
     * lastname -> Doe})
     */
    public ListMultimap<String, String> getArguments() {
        return arguments;
    }

    public void setArguments(ListMultimap<String, String> arguments) {
        if (arguments != null) {
            this.arguments = arguments;
        } else {
            this.arguments = ArrayListMultimap.create();
        }
    }

    /**
     * Static fields which are not defined in any request or response, but client expects.
     */
    public ListMultimap<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(ListMultimap<String, String> attributes) {
        if (attributes != null) {
            this.attributes = attributes;
        } else {
            this.attributes = ArrayListMultimap.create();
        }
    }

    /**
     * Metadata entries for service call basic attributes (http headers, client names, etc).
     * @return - Optional meta part of the service call
     */
    public ListMultimap<String, String> getMeta() {
        return this.meta;
    }

    public void setMeta(ListMultimap<String, String> metadata) {
        if (metadata != null) {
            this.meta = metadata;
        } else {
            this.meta = ArrayListMultimap.create();
        }
    }

    public ListMultimap<String, String> getTemplateMap() {
        return template;
    }

    public void setTemplateMap(ListMultimap<String, String> template) {
        if (template != null) {
            this.template = template;
        } else {
            this.template = ArrayListMultimap.create();
        }
    }

    /**
     * Returns the stored array itself. Changes made through it alter this request, including its
     * equals and hashCode results.
     */
    public byte[] getBody()
    {
        return body;
    }

    public void setBody(byte[] body)
    {
        this.body = body;
    }

    /**
     * Copies the body array and all four multimaps into new instances, so changing the copy's
     * collections leaves this request unchanged. Keys and values are Strings and are shared.
     */
    public Request createCopy()
    {
        Request copy = new Request();
        copy.operation = this.operation;
        if (this.body != null) {
            copy.body = new byte[this.body.length];
            System.arraycopy(this.body, 0, copy.body, 0, this.body.length);
        }
        copy.arguments = ArrayListMultimap.create(this.arguments);
        copy.attributes = ArrayListMultimap.create(this.attributes);
        copy.meta = ArrayListMultimap.create(this.meta);
        copy.template = ArrayListMultimap.create(this.template);
        return copy;
    }

    /**
     * Compares every field, and compares body by content. ListMultimap equality is order-sensitive
     * per key, so the same values in a different order are not equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Request request = (Request) o;

        if (operation != null ? !operation.equals(request.operation) : request.operation != null) return false;
        if (arguments != null ? !arguments.equals(request.arguments) : request.arguments != null) return false;
        if (attributes != null ? !attributes.equals(request.attributes) : request.attributes != null) return false;
        if (meta != null ? !meta.equals(request.meta) : request.meta != null) return false;
        if (template != null ? !template.equals(request.template) : request.template != null) return false;
        return Arrays.equals(body, request.body);

    }

    /**
     * Hashes the same fields as equals, so equal requests hash alike. A request changed while used
     * as a map key or set element will hash differently.
     */
    @Override
    public int hashCode()
    {
        int result = operation != null ? operation.hashCode() : 0;
        result = 31 * result + (arguments != null ? arguments.hashCode() : 0);
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        result = 31 * result + (meta != null ? meta.hashCode() : 0);
        result = 31 * result + (template != null ? template.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(body);
        return result;
    }
}
