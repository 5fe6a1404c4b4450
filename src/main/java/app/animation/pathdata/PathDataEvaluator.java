/*
 * Interpolates between two compatible PathParser node arrays for an animator, writing each frame
 * into one cached array that it reuses. The returned array is the same object on every call, so a
 * caller must copy it before the next evaluate call if it needs to keep it.
 */
package app.animation.pathdata;

import android.animation.TypeEvaluator;

import androidx.core.graphics.PathParser;
import androidx.core.graphics.PathParser.PathDataNode;

/**
 * This evaluator can be used to perform type interpolation between PathParser data array.
 */
public class PathDataEvaluator implements TypeEvaluator<PathDataNode[]> {
    public PathDataNode[] pathNodes;

    @Override
    public PathDataNode[] evaluate(float fraction, PathDataNode[] startNode,
                                      PathDataNode[] endNode) {
        // Arrays must match in length and command types, or the call fails before any node is
        // touched.
        if (!PathParser.canMorph(startNode, endNode)) {
            throw new IllegalArgumentException("Can't interpolate between" +
                    " two incompatible pathData");
        }

        // Copies startNode when the cache is unset or differs in shape from startNode, then reuses
        // the copy on later frames.
        if (!PathParser.canMorph(pathNodes, startNode)) {
            pathNodes = PathParser.deepCopyNodes(startNode);
        }

        for (int i = 0; i < startNode.length; i++) {
            // Each parameter becomes start*(1-fraction)+end*fraction; for fraction 0.25 with start
            // 0 and end 100 this gives 25.
            pathNodes[i].interpolatePathDataNode(startNode[i], endNode[i], fraction);
        }

        return pathNodes;
    }

}
