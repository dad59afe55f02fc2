// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.psi.impl.PsiElementBase;

public class PsiParameterList extends PsiElementBase {
  private final PsiParameter[] parameters;

  public PsiParameterList(PsiType... types) {
    parameters = new PsiParameter[types.length];
    for (int i = 0; i < types.length; i++) parameters[i] = adopt(this, new PsiParameter(types[i]));
  }

  public PsiParameter[] getParameters() {
    return parameters;
  }

  public int getParametersCount() {
    return parameters.length;
  }
}
