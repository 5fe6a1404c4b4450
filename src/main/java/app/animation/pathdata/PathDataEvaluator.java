package app.animation.pathdata;

import a.e.f.c_2;

import android.animation.TypeEvaluator;

import app.common.util.AppUtils.HttpUtil;

/**
 * This evaluator can be used to perform type interpolation between PathParser data array.
 */
public class PathDataEvaluator implements TypeEvaluator<c_2[]> {
    public c_2[] pathNodes;

    @Override
    public c_2[] evaluate(float fraction, c_2[] startNode,
                                      c_2[] endNode) {
        if (!HttpUtil.canInterpolate(startNode, endNode)) {
            throw new IllegalArgumentException("Can't interpolate between" +
                    " two incompatible pathData");
        }

        if (!HttpUtil.canInterpolate(pathNodes, startNode)) {
            pathNodes = HttpUtil.deepCopyNodes(startNode);
        }

        for (int i = 0; i < startNode.length; i++) {
            pathNodes[i].a(startNode[i], endNode[i], fraction);
        }

        return pathNodes;
    }

}
