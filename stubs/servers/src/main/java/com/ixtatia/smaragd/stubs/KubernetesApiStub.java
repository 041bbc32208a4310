/*
 * Stand-in for a Kubernetes (OpenShift) API server, which cannot be had here: fabric8's mock
 * server in CRUD mode on the given port, filled at start from a YAML or JSON file of services,
 * endpoints and config maps (a Kubernetes List). Objects without a namespace go to "test".
 * Run: mvn -q -pl stubs/servers exec:java -Dstart-class=com.ixtatia.smaragd.stubs.KubernetesApiStub -Dexec.args="PORT objects.yml"
 */
package com.ixtatia.smaragd.stubs;

import io.fabric8.kubernetes.api.model.Endpoints;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.client.server.mock.KubernetesAttributesExtractor;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.kubernetes.client.server.mock.KubernetesResponseComposer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.crud.Attribute;
import io.fabric8.mockwebserver.crud.AttributeSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import okhttp3.mockwebserver.MockWebServer;

public final class KubernetesApiStub {

    private KubernetesApiStub() {
    }

    public static void main(String[] args) throws IOException {
        try (InputStream objects = Files.newInputStream(Paths.get(args[1]))) {
            start(Integer.parseInt(args[0]), objects);
        }
        System.out.println("Kubernetes API stand-in listening on port " + args[0]);
    }

    public static KubernetesMockServer start(int port, InputStream objects) {
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(),
                new KubernetesCrudDispatcher(new EndpointsAttributesExtractor(), new KubernetesResponseComposer()),
                false);
        server.start(port);
        server.createClient().load(objects).createOrReplace();
        return server;
    }

    /**
     * This mock version reads the kind of a path by dropping the plural's "s", so ".../endpoints/x"
     * asks for kind "endpoint"; stored Endpoints get that kind too, or they are never found.
     */
    private static class EndpointsAttributesExtractor extends KubernetesAttributesExtractor {
        @Override
        public AttributeSet extract(HasMetadata resource) {
            AttributeSet attributes = super.extract(resource);
            return resource instanceof Endpoints ? attributes.add(new Attribute(KIND, "endpoint")) : attributes;
        }
    }
}
