// Stand-in for Create's StructureTransform (com.simibubi.create.content.contraptions): named in signatures only.
package com.simibubi.create.content.contraptions;

public class StructureTransform {
}
