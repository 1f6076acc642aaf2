package com.welrovan.smart.android.news.adapter

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import androidx.recyclerview.widget.RecyclerView

/**
 * Paints a card-style background under each visible child; dp is the display density, and every
 * size below is a multiple of it.
 */
class NewsItemBackgroundDecoration(
  private val dp: Float,
  val bgColor: Int,
  val bgColorShadow: Int
) : RecyclerView.ItemDecoration() {

  /**
   * At density 2.0 this gives a 24 px corner radius.
   */
  private val cornerRadius = 12 * dp

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = bgColor
    style = Paint.Style.FILL
  }

  private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = bgColorShadow
    style = Paint.Style.STROKE
    strokeWidth = dp
  }

  private val divider = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = bgColorShadow
    setAlpha(100)
    style = Paint.Style.FILL
  }

  private val path = Path()
  private val pathStroke = Path()

  /**
   * Changes only the Paint objects; the bgColor and bgColorShadow properties keep their
   * constructor values.
   */
  fun updateColor(bgColor: Int, bgColorShadow: Int) {
    paint.color = bgColor
    border.color = bgColorShadow
    divider.color = bgColorShadow
    divider.setAlpha(100)
  }

  /**
   * Variant that picks the shape from view types instead of adapter position.
   */
  fun onDrawByViewType(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    val adapter = parent.adapter ?: return

    for (i in 0 until parent.childCount) {
      val child = parent.getChildAt(i) ?: continue
      if (child.layoutParams !is RecyclerView.LayoutParams) continue

      val holder = parent.getChildViewHolder(child)
      val pos = holder.bindingAdapterPosition
      // Skips children that are animating out or no longer bound to an adapter position.
      if (pos == RecyclerView.NO_POSITION) continue

      val viewType = holder.itemViewType

      // Usiamo i bounds decorati per includere decorazioni e margini
      val rect = Rect()
      parent.getDecoratedBoundsWithMargins(child, rect)

      // Posizione originale
      var left = rect.left + child.translationX
      // Adding the translation keeps the background under a child while it is animated or swiped.
      var top = rect.top + child.translationY
      var right = rect.right + child.translationX
      var bottom = rect.bottom + child.translationY

      // Shrink left/right
      val offset = 3 * dp
      left += offset
      right -= offset
      val rectF = RectF(left, top, right, bottom)

      // BOTTOM DIVIDER
      val dividerHeight = 4 * dp // spessore divider
      val dividerBottom = bottom
      // The divider is the bottom 4 dp of the shrunk rect, e.g. 8 px at density 2.0.
      val dividerTop = dividerBottom - dividerHeight
      val rectFLine = RectF(left, dividerTop, right, dividerBottom)

      path.reset()
      pathStroke.reset()

      // Check the view type of the current and of the previous item
      val isTypeZero = viewType == 0
      // Non-zero items that follow a type-0 item get rounded top corners, starting a new card.
      val followsTypeZero = if(!isTypeZero && pos > 0) adapter.getItemViewType(pos - 1) == 0 else false

      // If current Item is of view type 0, round all 4 corners
      if (isTypeZero) {
        path.addRoundRect(
          rectF,
          cornerRadius, cornerRadius, Path.Direction.CW
        )

        pathStroke.addRoundRect(
          rectF, // Usa stessa coordinate di riempimento
          cornerRadius, cornerRadius, Path.Direction.CW
        )

        // If previous item is of view type 0, round only the top corners
      } else if (followsTypeZero) {
        // The 8 dp cut leaves a gap between the previous card and the rounded top.
        rectF.top += 8 * dp
        path.addRoundRect(
          rectF,
          floatArrayOf(
            cornerRadius, cornerRadius, // top-left
            cornerRadius, cornerRadius, // top-right
            0f, 0f,
            0f, 0f
          ), Path.Direction.CW
        )

        // Default - no round corners at all
      } else {
        // Nessun angolo arrotondato
        path.addRect(rectF, Path.Direction.CW)
      }

      // Disegna
      c.drawPath(path, paint)
      // Stroke only if Item is of view type 0, otherwise the bottom divider
      if (isTypeZero) {
        c.drawPath(pathStroke, border)
      } else {
        c.drawRoundRect(rectFLine, dp / 2, dp / 2, divider)
      }

    }
  }

  /**
   * Shape depends only on position: 0 is a full bordered card, 1 opens the next card, every later
   * item is a plain rectangle.
   */
  override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    if (parent.adapter == null) return

    for (i in 0 until parent.childCount) {
      val child = parent.getChildAt(i) ?: continue
      val pos = parent.getChildViewHolder(child).bindingAdapterPosition
      if (pos == RecyclerView.NO_POSITION) continue

      // Uses the child's layout bounds, ignoring translation and decoration insets, unlike
      // onDrawByViewType.
      val top = child.top.toFloat()
      val bottom = child.bottom.toFloat()
      val left = child.left.toFloat()
      val right = child.right.toFloat()

      // Shrink left/right
      val offset = 3 * dp
      val rectF = RectF(left + offset, top, right - offset, bottom)

      // BOTTOM DIVIDER
      val dividerHeight = 4 * dp // spessore divider
      val rectFLine = RectF(left + offset, bottom - dividerHeight, right - offset, bottom)

      path.reset()
      pathStroke.reset()

      when (pos) {
        0 -> {
          // Prima voce: arrotonda tutti i 4 angoli, con bordo
          path.addRoundRect(
            rectF,
            floatArrayOf(
              cornerRadius, cornerRadius, // top-left
              cornerRadius, cornerRadius, // top-right
              cornerRadius, cornerRadius, // bottom-right
              cornerRadius, cornerRadius  // bottom-left
            ), Path.Direction.CW
          )
          pathStroke.addRoundRect(
            RectF(rectF.left, rectF.top, rectF.right, rectF.bottom),
            floatArrayOf(
              cornerRadius, cornerRadius,
              cornerRadius, cornerRadius,
              cornerRadius, cornerRadius,
              cornerRadius, cornerRadius
            ), Path.Direction.CW
          )
        }
        1 -> {
          // Seconda voce: arrotonda solo gli angoli superiori
          val rectFTop = RectF(left + offset, top + 8 * dp, right - offset, bottom)
          path.addRoundRect(
            rectFTop,
            floatArrayOf(
              cornerRadius, cornerRadius, // top-left
              cornerRadius, cornerRadius, // top-right
              0f, 0f,
              0f, 0f
            ), Path.Direction.CW
          )
        }
        else -> {
          // Nessun angolo arrotondato
          path.addRect(rectF, Path.Direction.CW)
        }
      }

      // The fill is drawn before the divider or border so both stay visible on top of it.
      c.drawPath(path, paint)
      //Bottom Divider, or border for the first item
      if (pos > 0) {
        c.drawRoundRect(rectFLine, dp / 2, dp / 2, divider)
      } else {
        c.drawPath(pathStroke, border)
      }
    }
  }
}
