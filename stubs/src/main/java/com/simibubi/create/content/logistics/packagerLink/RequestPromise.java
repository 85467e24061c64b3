// Stand-in for Create's RequestPromise (com.simibubi.create.content.logistics.packagerLink): called members only.
package com.simibubi.create.content.logistics.packagerLink;

public class RequestPromise {
}