/*
 * Implements auth0's JwkProvider by downloading a JWKS document with OkHttp on every lookup, with
 * no caching. get and getAll each call readAllJwks, which sends a fresh GET to the configured URL
 * and turns each entry of the "keys" array into a Jwk. A network or parse error, a missing body or
 * a missing "keys" field gives an empty list. get turns an empty list, or a kid matched zero or
 * more than once, into a JwkException.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwksUriProvider implements JwkProvider
{
    private final Logger logger = LoggerFactory.getLogger(JwksUriProvider.class);

    private final String urlToKeys;

    public JwksUriProvider(String urlToKeys)
    {
        this.urlToKeys = urlToKeys;
    }


    @Nonnull
    private List<Jwk> readAllJwks()
    {
        // Request.Builder.url throws IllegalArgumentException for an invalid URL, and that
        // exception is not caught here.
        Request request = new Request.Builder().url(urlToKeys).get().build();

        OkHttpClient okHttpClient = new OkHttpClient();

        // try-with-resources closes the response; the HTTP status is not checked, so an error
        // page's body is parsed as well.
        try(Response response = okHttpClient.newCall(request).execute())
        {
            ResponseBody responseBody = response.body();

            if(responseBody != null)
            {
                TypeReference<Map<String, List<Map<String, Object>>>> typeRef = new TypeReference<Map<String, List<Map<String, Object>>>>()
                {
                };

                // Jackson's parse exceptions extend IOException, so malformed JSON also ends in
                // the catch below with an empty list.
                Map<String, List<Map<String, Object>>> map = new ObjectMapper().readValue(responseBody.string(), typeRef);
                if(map.containsKey("keys"))
                {
                    List<Map<String, Object>> keys = map.get("keys");
                    return keys.stream().map(Jwk::fromValues).collect(Collectors.toList());
                }
            }
        }
        catch(IOException e)
        {
            logger.error("Could not retrieve pkeys, because of the following exception", e);
            return Collections.emptyList();
        }

        return Collections.emptyList();
    }

    @Nonnull
    @Override
    public Jwk get(String kid) throws JwkException
    {
        List<Jwk> keys = readAllJwks();
        // Kids are compared exactly, and keys with no id never match.
        List<Jwk> filtered = keys.stream().filter(jwk -> kid.equals(jwk.getId())).collect(Collectors.toList());

        if(filtered.isEmpty()) throw new JwkException("There is no key for kid: " + kid);
        // Duplicate kids are rejected rather than resolved by picking one.
        if(filtered.size() > 1)
            throw new JwkException("There is more than one key for kid=" + kid + " ; See:\n" + filtered);

        Jwk key = filtered.get(0);

        if(key == null) throw new JwkException("The retrieved key is null");

        return key;
    }

    public List<Jwk> getAll()
    {
        // Returns a new mutable list, including when the download failed.
        return new ArrayList<>(readAllJwks());
    }

}
