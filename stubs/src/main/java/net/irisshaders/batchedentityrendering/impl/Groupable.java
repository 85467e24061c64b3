// Stand-in for Iris' Groupable (net.irisshaders.batchedentityrendering.impl): named type only.
package net.irisshaders.batchedentityrendering.impl;

public interface Groupable {
}
