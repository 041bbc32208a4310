/*
 * Stand-in for a Kubernetes (OpenShift) API server, which cannot be had here: fabric8's mock
 * server in CRUD mode on the given port, filled at start from a YAML or JSON file of services,
 * endpoints and config maps (a Kubernetes List). Objects without a namespace go to "test".
 * Run: java -cp stub-servers.jar:DEPENDENCIES com.ixtatia.smaragd.stubs.KubernetesApiStub PORT objects.yml
 */
package com.ixtatia.smaragd.stubs;

import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;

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
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(),
                new KubernetesCrudDispatcher(), false);
        server.start(Integer.parseInt(args[0]));
        try (InputStream objects = Files.newInputStream(Paths.get(args[1]))) {
            server.createClient().load(objects).createOrReplace();
        }
        System.out.println("Kubernetes API stand-in listening on port " + server.getPort());
    }
}
