// Stand-in for the OPPO push SDK's data message (served by no registry): c() is its content.
package e.f.b.a.c;

public class b {
  private final String content;

  public b(String content) {
    this.content = content;
  }

  public String c() {
    return content;
  }
}
