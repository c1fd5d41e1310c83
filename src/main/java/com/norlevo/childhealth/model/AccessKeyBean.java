/*
 * Read-only holder: no setter or constructor assigns the fields, so each getter returns null until
 * the object has been filled from outside.
 */
package com.norlevo.childhealth.model;

/**
 * STS credentials and target of an OSS upload, from /config/oss/sts.
 */
public class AccessKeyBean {

    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
    /**
     * Temporary token that goes with the key id and secret; the three together form the
     * credential.
     */
    private String securityToken;
    private String bucket;

    public String getEndpoint() {
        return endpoint;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getBucket() {
        return bucket;
    }
}
