/*
 * Holds products, categories and sold lines in StateFlows seeded from ClubData and changed only in
 * memory; sync pushes the current product list to the cloud API. sellDirect is the only method
 * that changes stock. Under one mutex it checks every line, then lowers stock and appends sold
 * lines. previewCart only reads stock to flag cart lines that do not fit.
 */
package uz.clubtime.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.local.ClubData
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.ProductCategory
import uz.clubtime.domain.model.SoldLine
import uz.clubtime.domain.repository.ProductRepository

/** Products and their stock in memory, seeded from the club data. */
class ProductRepositoryImpl(data: ClubData, private val api: TimeClubApi) : ProductRepository {
    private val products = MutableStateFlow(data.products)
    private val categories = MutableStateFlow(data.categories)
    private val sold = MutableStateFlow<List<SoldLine>>(emptyList())
    private val lock = Mutex()

    override val soldLines: StateFlow<List<SoldLine>> = sold.asStateFlow()

    override fun observeProducts(): Flow<List<Product>> = products.asStateFlow()

    override fun observeCategories(): Flow<List<ProductCategory>> = categories.asStateFlow()

    override suspend fun sync() = api.pushProducts(products.value)

    override suspend fun previewCart(cart: Map<String, Int>): Map<String, Int> {
        val stock = products.value.associate { it.id to it.stock }
        // Unknown product ids count as stock 0, so stock {a: 3} and cart {a: 5, b: 1} give {a: 3,
        // b: 0}.
        return cart.filter { (id, qty) -> qty > (stock[id] ?: 0) }.mapValues { (id, _) -> stock[id] ?: 0 }
    }

    override suspend fun sellDirect(lines: List<BarLine>, payMethod: PayMethod?): AppResult<Unit> = lock.withLock {
        val byId = products.value.associateBy { it.id }
        // Lines of one product are summed before the check, so a×2 and a×2 against stock 3 ask for
        // 4 and fail with nothing changed.
        val asked = lines.groupBy { it.productId }.mapValues { (_, l) -> l.sumOf { it.qty } }
        asked.entries.firstOrNull { (id, qty) -> qty > (byId[id]?.stock ?: 0) }?.let { (id, _) ->
            return@withLock AppResult.Error("Out of stock: ${byId[id]?.name ?: id}")
        }
        products.value = products.value.map { p -> asked[p.id]?.let { p.copy(stock = p.stock - it) } ?: p }
        val now = ServerClock.now()
        // Each line keeps the product's cost as it was read before the sale, and every line of one
        // call shares the same time.
        sold.value += lines.map { SoldLine(it.productId, it.qty, it.unitPrice, byId.getValue(it.productId).cost, payMethod, now) }
        AppResult.Success(Unit)
    }
}
